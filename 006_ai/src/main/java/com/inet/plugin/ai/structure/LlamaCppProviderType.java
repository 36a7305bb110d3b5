/*
 * Describes a llama.cpp provider with a single setting, the completion endpoint URL, and builds a
 * LlamaCppProvider from it. validate requires that URL to be non-empty, and createCommunicator
 * reads it back under the same "llamaCppURL" key together with "displayname".
 */
package com.inet.plugin.ai.structure;

import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.llamacpp.LlamaCppProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * {@link AIProviderType} for the usage of llamacpp-models.
 */
public class LlamaCppProviderType implements AIProviderType {

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getName() {
        return "Llama.cpp";
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getDisplayName() {
        return "Llama.cpp";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        return new ArrayList<AIProviderStructureSetting>()
        {
            {
                // Defaults to a completion endpoint on localhost, port 8080.
                add(new AIProviderStructureSetting("llamaCppURL", "SimpleText", "http://localhost:8080/completion"));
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
        // Only emptiness is checked here, not whether the text is a valid HTTP URL.
        configValidator.checkNotEmpty("llamaCppURL");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> configProperties )
    {
        // A missing key yields an empty string instead of null, so the provider receives "" rather
        // than null for the URL or the display name.
        String url = Objects.requireNonNullElse(configProperties.get("llamaCppURL"), "");
        String displayname = Objects.requireNonNullElse(configProperties.get("displayname"), "");
        return new LlamaCppProvider(url, displayname);
    }
}
