/*
 * Describes the Gemini backend to the configuration: an API key, a model whose default comes from
 * a parsed JSON map, a hidden base URL and a size limit. validate checks the model and the limit,
 * and createCommunicator builds a GeminiCommunicator. The geminiURL setting has the Hidden input
 * type, yet createCommunicator reads it back from the map like any other key.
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
import com.inet.plugin.ai.structure.AIRequestSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Configuration provider for the Gemini AI service.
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
        String modelDefaults = "{'Gemini':'gemini-pro','Claude':'claude-3-5-sonnet-20240620','GPT':'gpt-4o'}";
        String models = "{ 'Gemini': 'gemini-3.1-flash', 'Claude': 'claude-4.6-sonnet', 'GPT': 'gpt-5.2'}";
        // The JSON text is parsed again on every call. Only its "Gemini" entry is used, as the
        // gptmodel default.
        Map<?, ?> modelsMap = new Json().fromJson(models, Map.class);
        return new ArrayList<>() {
            {
                add(new AIProviderStructureSetting("apikey", "PasswordReloadSelectInputs", ""));
                // The cast passes null straight through if the "Gemini" entry is missing. It has
                // no empty-string fallback, unlike the one in ClaudeProvider.
                add(new AIProviderStructureSetting("gptmodel", "SelectEdit", (String)modelsMap.get("Gemini")));
                add(new AIProviderStructureSetting(
                        "geminiURL", "Hidden", "https://generativelanguage.googleapis.com/v1beta/models/"));
                add(new AIProviderStructureSetting("maxContentSize", "FixNumber", "0"));
            }
        };
    }

    @Override
    public void validate( @Nonnull ConfigValidator configValidator,
                          @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ConfigStructureSettings settings) {
        // Only the model and the size limit are checked; geminiURL and apikey are not.
        configValidator.checkNotEmpty("gptmodel");
        configValidator.checkNotEmpty("maxContentSize");
        configValidator.validateNumberRange(new ConfigKey("maxContentSize"), 0L, Long.MAX_VALUE);
    }

    @Override
    public Communicator createCommunicator( @Nonnull Map<@Nonnull String, @Nonnull String> settings ) {
        // Values are passed exactly as the map returns them, with no empty-string default, so a
        // missing key reaches GeminiCommunicator as null.
        String geminiURL = settings.get("geminiURL");
        String gptModel = settings.get("gptmodel");
        String gptApiKey = settings.get("apikey");
        String displayname = settings.get("displayname");
        // The size limit is parsed by AIRequestSettings.
        long maxContentSize = AIRequestSettings.getMaxContentSize(settings);
        return new GeminiCommunicator(
                geminiURL, gptModel, gptApiKey, displayname, maxContentSize);
    }

}
