/*
 * Describes a provider type with three settings: an API key, a model picked from an editable
 * selection, and an endpoint base URL kept as a hidden setting with a fixed default. The model
 * default is the entry under this provider's name in a JSON map literal parsed on each call.
 * Validation only requires the model. createCommunicator hands the saved URL, model, key and
 * display name to the communicator in that order.
 */
package com.inet.plugin.ai.structure;

import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.gemini.GeminiCommunicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Provider structure for Gemini.
 */
public class GeminiProviderStructure implements AIProviderType {

    @Override
    public @Nonnull String getName() {
        return "Gemini";
    }

    @Override
    public @Nonnull String getDisplayName() {
        return "Gemini"; 
    }

    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        String currentModels =
            "{'Gemini':'gemini-pro','Claude':'claude-3-5-sonnet-20240620','GPT':'gpt-4o'}";

        Json json = new Json();
        // Parsed on every call; the entry read from it becomes the preset of the model field
        // declared below.
        Map<String, String> models = (Map<String, String>)json.fromJson("{ 'Gemini': 'gemini-3.1-flash', 'Claude': 'claude-4.6-sonnet', 'GPT': 'gpt-5.2'}",Map.class);

        List<AIProviderStructureSetting> propertyList = new ArrayList<>();
        // API Key (Gemini specific)
        propertyList.add(new AIProviderStructureSetting("apikey", "PasswordReloadSelectInputs", ""));
        
        // GEMINI settings
        propertyList.add(new AIProviderStructureSetting("gptmodel", "SelectEdit", models.get("Gemini")));
        // The base URL is declared as a Hidden setting with a fixed default, and
        // createCommunicator reads it back under geminiURL, so this key and that lookup must stay
        // in step.
        propertyList.add(new AIProviderStructureSetting("geminiURL", "Hidden", "https://generativelanguage.googleapis.com/v1beta/models/"));
        
        return propertyList;
    }

    @Override
    public void validate(@Nonnull ConfigValidator validator, @Nonnull ArrayList<ConfigValidationMsg> msgList,
            @Nonnull ConfigStructureSettings settings) {
        // Only the model must be non-empty; the API key and the base URL are not checked here.
        validator.checkNotEmpty("gptmodel");
    }

    @Override
    public Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> settings) {
        // Gemini
        String geminiUrl = settings.get("geminiURL");
        // Values are passed on as they are stored in the map, in the constructor order URL, model,
        // key, display name.
        String model = settings.get("gptmodel");
        String apiKey = settings.get("apikey");
        String displayName = settings.get("displayname");
        return new GeminiCommunicator(geminiUrl, model, apiKey, displayName);
    }
}
