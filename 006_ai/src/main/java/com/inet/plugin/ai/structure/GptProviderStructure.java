/*
 * Describes a provider type whose settings are an API key, a multi-line system prompt and a model
 * picked from an editable selection. The model's default is the entry under this provider's name
 * in a JSON map literal parsed on each call. Validation only requires the model.
 * createCommunicator reads the same keys plus displayname, turns absent values into empty strings
 * and passes them to the communicator.
 */
package com.inet.plugin.ai.structure;

import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.chatgpt.ChatGptCommunicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Provider structure for GPT (OpenAI).
 */
public class GptProviderStructure implements AIProviderType {

    @Override
    public @Nonnull String getName() {
        // Also the key used to pick this provider's default model out of the parsed map.
        return "GPT";
    }

    @Override
    public @Nonnull String getDisplayName() {
        return "GPT";
    }

    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        String currentModels =
            "{'Gemini':'gemini-pro','Claude':'claude-3-5-sonnet-20240620','GPT':'gpt-4o'}";

        Json json = new Json();
        // Rebuilt from the literal each time the settings are requested.
        Map<String, String> models = (Map<String, String>)json.fromJson("{ 'Gemini': 'gemini-3.1-flash', 'Claude': 'claude-4.6-sonnet', 'GPT': 'gpt-5.2'}",Map.class);

        List<AIProviderStructureSetting> propertyList = new ArrayList<>();
        // API Key
        propertyList.add(new AIProviderStructureSetting("apikey", "PasswordReloadSelectInputs", ""));
        
        // OPENAI settings
        propertyList.add(new AIProviderStructureSetting("openaisystemprompt", "MultiLineText", ""));
        // The model field is preset to the map's entry for this provider; if that entry were
        // missing, Map.get would pass null as the default.
        propertyList.add(new AIProviderStructureSetting("gptmodel", "SelectEdit", models.get("GPT")));
        
        return propertyList;
    }

    @Override
    public void validate(@Nonnull ConfigValidator validator, @Nonnull ArrayList<ConfigValidationMsg> msgList,
            @Nonnull ConfigStructureSettings settings) {
        // Only the model must be non-empty; an empty system prompt or API key passes.
        validator.checkNotEmpty("gptmodel");
    }

    @Override
    public Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> settings) {
        // GPT
        String systemPrompt = Objects.requireNonNullElse(settings.get("openaisystemprompt"), "");
        // Absent values become empty strings, and the arguments go in the order system prompt,
        // model, key, display name to match the ChatGptCommunicator constructor.
        String model = Objects.requireNonNullElse(settings.get("gptmodel"), "");
        String apiKey = Objects.requireNonNullElse(settings.get("apikey"), "");
        String displayName = Objects.requireNonNullElse(settings.get("displayname"), "");
        return new ChatGptCommunicator(systemPrompt, model, apiKey, displayName);
    }
}
