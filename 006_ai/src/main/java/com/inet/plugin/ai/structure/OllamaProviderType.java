/*
 * Describes an Ollama provider through an endpoint URL, an OAuth token and a model name, checks
 * them and builds an OllamaProvider. Its validation is stricter than that of the other provider
 * types here: the URL must be non-empty and a valid HTTP URL, and the model must be set.
 * createCommunicator passes URL, model, display name and token in that order, which differs from
 * the order in which the settings are declared.
 */
package com.inet.plugin.ai.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.ollama.OllamaProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * {@link AIProviderType AIProvider} for the usage of offline ollama models.
 */
public class OllamaProviderType implements AIProviderType {

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getName() {
        return "Ollama";
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getDisplayName() {
        return "Ollama";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        return new ArrayList<AIProviderStructureSetting>()
        {
            {
                // Defaults to the generate endpoint of a local Ollama server on port 11434.
                add(new AIProviderStructureSetting("ollamaURL", "SimpleText", "http://localhost:11434/api/generate"));
                // Empty by default and not checked in validate, so an empty token passes
                // validation.
                add(new AIProviderStructureSetting("oauthToken", "Password", ""));
                add(new AIProviderStructureSetting("ollamaModel", "SimpleText", "mistral"));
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
        // Emptiness is checked first; validateHttpURL then checks the format of the same key.
        configValidator.checkNotEmpty("ollamaURL");
        configValidator.validateHttpURL(new ConfigKey("ollamaURL"));
        configValidator.checkNotEmpty("ollamaModel");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> configProperties )
    {
        // Values are read without fallbacks, unlike the Llama.cpp and Mistral types.
        String url = configProperties.get("ollamaURL");
        String model = configProperties.get("ollamaModel");
        String displayname = configProperties.get("displayname");
        String oauthToken = configProperties.get("oauthToken");
        return new OllamaProvider(url, model, displayname, oauthToken);
    }
}
