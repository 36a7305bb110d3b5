/*
 * Describes the Gemini provider to the configuration layer and turns a saved property map into a
 * communicator. getConfigProperties declares an API key, a model and a base URL, validate requires
 * only the model, and createCommunicator reads the same three keys plus "displayname" back and
 * passes them to a GeminiCommunicator. The setting keys in getConfigProperties and
 * createCommunicator must stay identical, since the map is looked up by these strings.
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
 * {@link AIProviderType} for the usage of Google Gemini models.
 */
public class GeminiProviderType implements AIProviderType {

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getName() {
        // Identifier of this provider type; getDisplayName returns the same text.
        return "Gemini";
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getDisplayName() {
        return "Gemini";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        final String models = "{'Gemini':'gemini-pro','Claude':'claude-3-5-sonnet-20240620','GPT':'gpt-4o'}";
        // Parses a JSON map of default model names keyed by provider; only its "Gemini" entry is
        // read below.
        Map<String, String> defaultModels = (Map<String, String>) new Json().fromJson("{ 'Gemini': 'gemini-3.1-flash', 'Claude': 'claude-4.6-sonnet', 'GPT': 'gpt-5.2'}", Map.class);
        return new ArrayList<AIProviderStructureSetting>()
        {
            {
                add(new AIProviderStructureSetting("apikey", "PasswordReloadSelectInputs", ""));
                // The model is stored under "gptmodel", and its default comes from the map parsed
                // above.
                add(new AIProviderStructureSetting("gptmodel", "SelectEdit", defaultModels.get("Gemini")));
                // Declared with the "Hidden" type; createCommunicator reads its value under
                // "geminiURL".
                add(new AIProviderStructureSetting("geminiURL", "Hidden",
                        "https://generativelanguage.googleapis.com/v1beta/models/"));
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(@Nonnull ConfigValidator configValidator,
            @Nonnull ArrayList<ConfigValidationMsg> result,
            @Nonnull ConfigStructureSettings settings )
    {
        // Only the model is checked; the API key and base URL are not validated here.
        configValidator.checkNotEmpty("gptmodel");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> configProperties ) {
        String baseUrl = configProperties.get("geminiURL");
        String model = configProperties.get("gptmodel");
        String apiKey = configProperties.get("apikey");
        String displayname = configProperties.get("displayname");
        // Values are passed on exactly as read from the map; "displayname" is not among the
        // settings declared above.
        return new GeminiCommunicator(baseUrl, model, apiKey, displayname);
    }
}
