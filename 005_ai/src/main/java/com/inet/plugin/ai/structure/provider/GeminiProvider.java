/*
 * Declares the settings for a Gemini provider, including a hidden base URL for the model endpoint,
 * requires a model and a content size, and builds a communicator from the values stored under the
 * same keys.
 */
package com.inet.plugin.ai.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.server.provider.gemini.GeminiCommunicator;
import com.inet.plugin.ai.structure.AiSettingsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Gemini provider configuration.
 */
public class GeminiProvider implements AIProviderType {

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
        String modelsString = "{'Gemini':'gemini-pro','Claude':'claude-3-5-sonnet-20240620','GPT':'gpt-4o'}";
        // Only the Gemini entry of the parsed JSON map is used, as the default model below.
        Map<String, String> models = new Json().fromJson("{ 'Gemini': 'gemini-3.5-flash-lite', 'Claude': 'claude-haiku-4-5-20251001', 'GPT': 'gpt-5.6-luna'}", Map.class);

        return new ArrayList<>() {{
            add(new AIProviderStructureSetting("apikey", "PasswordReloadSelectInputs", ""));
            add(new AIProviderStructureSetting("gptmodel", "SelectEdit", models.get("Gemini")));
            // The base URL is a Hidden setting with a fixed default, and createCommunicator reads
            // it back under the same geminiURL key.
            add(new AIProviderStructureSetting("geminiURL", "Hidden", "https://generativelanguage.googleapis.com/v1beta/models/"));
            add(new AIProviderStructureSetting("maxContentSize", "FixNumber", "0"));
        }};
    }

    @Override
    public void validate(@Nonnull ConfigValidator configValidator, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings) {
        // The model and maxContentSize must be filled in, with maxContentSize in
        // 0..Long.MAX_VALUE; the API key and URL are not checked.
        configValidator.checkNotEmpty("gptmodel");
        configValidator.checkNotEmpty("maxContentSize");
        configValidator.validateNumberRange(new ConfigKey("maxContentSize"), 0, Long.MAX_VALUE);
    }

    @Override
    public Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> settings) {
        // Unlike the other providers, these strings are taken from the map as they are, with no
        // empty-string substitution for absent entries.
        String geminiURL = settings.get("geminiURL");
        String gptmodel = settings.get("gptmodel");
        String apikey = settings.get("apikey");
        String displayname = settings.get("displayname");
        long maxContentSize = AiSettingsUtils.getMaxContentSize(settings);
        return new GeminiCommunicator(geminiURL, gptmodel, apikey, displayname, maxContentSize);
    }
}
