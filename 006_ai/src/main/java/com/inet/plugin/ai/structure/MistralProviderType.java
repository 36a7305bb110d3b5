/*
 * Describes the Mistral AI provider through three settings, API key, system prompt and model, and
 * builds a MistralAiProvider from the stored values. validate requires only the model, and
 * createCommunicator reads the same keys back, replacing any missing one with an empty string. The
 * keys "openaisystemprompt" and "gptmodel" are used both here and in createCommunicator, so
 * renaming one side breaks the lookup.
 */
package com.inet.plugin.ai.structure;

import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.mistralai.MistralAiProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * {@link AIProviderType} for the usage of Mistral AI models.
 */
public class MistralProviderType implements AIProviderType {

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getName() {
        return "Mistral AI";
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getDisplayName() {
        return "Mistral AI";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        return new ArrayList<AIProviderStructureSetting>()
        {
            {
                // Declared with the "Password" type and an empty default, so a new configuration
                // starts without a key.
                add(new AIProviderStructureSetting("apikey", "Password", ""));
                add(new AIProviderStructureSetting("openaisystemprompt", "MultiLineText", ""));
                // Default model name, kept unless the user enters another one.
                add(new AIProviderStructureSetting("gptmodel", "SimpleText", "mistral-small-latest"));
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
        // Only the model is required; an empty API key or system prompt passes validation.
        configValidator.checkNotEmpty("gptmodel");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> configProperties ) {
        // Each value falls back to an empty string, so a configuration without a system prompt,
        // for example, passes "" rather than null to MistralAiProvider.
        String systemPrompt = Objects.requireNonNullElse(configProperties.get("openaisystemprompt"), "");
        String model = Objects.requireNonNullElse(configProperties.get("gptmodel"), "");
        String apiKey = Objects.requireNonNullElse(configProperties.get("apikey"), "");
        String displayname = Objects.requireNonNullElse(configProperties.get("displayname"), "");
        return new MistralAiProvider(systemPrompt, model, apiKey, displayname);
    }
}
