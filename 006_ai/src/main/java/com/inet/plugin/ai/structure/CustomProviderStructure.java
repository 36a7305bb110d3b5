/*
 * Describes a provider that sends requests to a user-supplied endpoint. It declares settings for
 * the URL, an API key, a system prompt and a model name, all with empty defaults. Validation
 * requires the URL to be present and to pass the validator's HTTP URL check. createCommunicator
 * reads the same keys back, plus displayname, and passes them to the communicator. The model is
 * free text and is not validated.
 */
package com.inet.plugin.ai.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.custom.CustomCommunicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Provider structure for a custom API endpoint.
 */
public class CustomProviderStructure implements AIProviderType {

    @Override
    public @Nonnull String getName() {
        return "Custom";
    }

    @Override
    public @Nonnull String getDisplayName() {
        // Unlike getName, which returns a fixed string, this text is looked up from
        // AIServerPlugin.MSG under the key provider.custom.
        return AIServerPlugin.MSG.getMsg("provider.custom");
    }

    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        String currentModels =
            "{'Gemini':'gemini-pro','Claude':'claude-3-5-sonnet-20240620','GPT':'gpt-4o'}";

        Json json = new Json();
        Map<String, String> models = (Map<String, String>)json.fromJson("{ 'Gemini': 'gemini-3.1-flash', 'Claude': 'claude-4.6-sonnet', 'GPT': 'gpt-5.2'}",Map.class);

        List<AIProviderStructureSetting> propertyList = new ArrayList<>();
        
        // CUSTOM API SETTINGS
        propertyList.add(new AIProviderStructureSetting("customURL", "SimpleText", ""));
        // The key is stored as customapikey rather than apikey, so it is kept apart from the API
        // key setting that the other provider types declare.
        propertyList.add(new AIProviderStructureSetting("customapikey", "Password", ""));
        // Uses the same openaisystemprompt key that the GPT structure declares for its system
        // prompt.
        propertyList.add(new AIProviderStructureSetting("openaisystemprompt", "MultiLineText", ""));
        propertyList.add(new AIProviderStructureSetting("custom_model", "SimpleText", ""));
        
        return propertyList;
    }

    @Override
    public void validate(@Nonnull ConfigValidator validator, @Nonnull ArrayList<ConfigValidationMsg> msgList,
            @Nonnull ConfigStructureSettings settings) {
        // Validate Custom Provider Properties
        validator.checkNotEmpty("customURL");
        // checkNotEmpty takes the property name as a String, while validateHttpURL needs a
        // ConfigKey that wraps the same name; both checks apply to customURL.
        ConfigKey customURLProperty = new ConfigKey("customURL");
        validator.validateHttpURL(customURLProperty);
    }

    @Override
    public Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> settings) {
        // Custom
        String customUrl = Objects.requireNonNullElse(settings.get("customURL"), "");
        // Each absent setting becomes an empty string before the constructor call. The arguments
        // go in the order URL, system prompt, model, key, display name, which has to match the
        // CustomCommunicator constructor.
        String systemPrompt = Objects.requireNonNullElse(settings.get("openaisystemprompt"), "");
        String model = Objects.requireNonNullElse(settings.get("custom_model"), "");
        String apiKey = Objects.requireNonNullElse(settings.get("customapikey"), "");
        String displayName = Objects.requireNonNullElse(settings.get("displayname"), "");
        return new CustomCommunicator(customUrl, systemPrompt, model, apiKey, displayName);
    }
}
