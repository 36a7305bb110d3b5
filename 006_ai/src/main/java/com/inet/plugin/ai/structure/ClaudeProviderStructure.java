/*
 * Describes one AI provider type to the configuration layer. It gives a fixed name and display
 * name and lists the settings the form shows, each with an input kind and a default. It runs one
 * validation rule and builds a communicator from the saved settings map. The default model comes
 * from a JSON map literal that is parsed again on each call to getConfigProperties.
 * createCommunicator reads back the apikey and gptmodel keys that getConfigProperties declares,
 * plus displayname, so renaming a key means changing both methods.
 */
package com.inet.plugin.ai.structure;

import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.claude.ClaudeCommunicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Provider structure for Claude.
 */
public class ClaudeProviderStructure implements AIProviderType {

    @Override
    public @Nonnull String getName() {
        // Equals the key under which getConfigProperties looks up this provider's default model in
        // the parsed map.
        return "Claude";
    }

    @Override
    public @Nonnull String getDisplayName() {
        return "Claude";
    }

    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        String currentModels =
            "{'Gemini':'gemini-pro','Claude':'claude-3-5-sonnet-20240620','GPT':'gpt-4o'}";
        
        Json json = new Json();
        // The map is rebuilt from the literal on every call, and the entry read below becomes the
        // preselected value of the model field.
        Map<String, String> models = (Map<String, String>)json.fromJson("{ 'Gemini': 'gemini-3.1-flash', 'Claude': 'claude-4.6-sonnet', 'GPT': 'gpt-5.2'}",Map.class);
        String claudeModel = models.get("Claude");
        // If the map has no entry for the key, the default becomes an empty string, so the model
        // setting never gets a null default.
        claudeModel = Objects.requireNonNullElse(claudeModel, "");

        List<AIProviderStructureSetting> propertyList = new ArrayList<>();
        // API Key (Claude specific)
        propertyList.add(new AIProviderStructureSetting("apikey", "PasswordReloadSelectInputs", ""));

        propertyList.add(new AIProviderStructureSetting("gptmodel", "SelectEdit", claudeModel));

        return propertyList;
    }

    @Override
    public void validate(@Nonnull ConfigValidator validator, @Nonnull ArrayList<ConfigValidationMsg> msgList,
                         @Nonnull ConfigStructureSettings settings) {
        // Only the model must be non-empty, so an empty API key passes; msgList and settings are
        // not used here.
        validator.checkNotEmpty("gptmodel");
    }

    @Override
    public Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> settings) {
        // Absent settings become empty strings, so the communicator always receives non-null
        // arguments in the order model, key, display name.
        String model = Objects.requireNonNullElse(settings.get("gptmodel"), "");
        String apiKey = Objects.requireNonNullElse(settings.get("apikey"), "");
        String displayName = Objects.requireNonNullElse(settings.get("displayname"), "");
        return new ClaudeCommunicator(model, apiKey, displayName);
    }
}
