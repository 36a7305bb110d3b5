/*
 * Describes a local Llama.cpp server to the configuration. It has only two settings, an endpoint
 * URL with a localhost default and a size limit, with no key, model or system prompt. validate
 * requires both values, and createCommunicator passes the URL, display name and limit to a
 * LlamaCppCommunicator.
 */
package com.inet.plugin.ai.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.server.provider.llamacpp.LlamaCppCommunicator;
import com.inet.plugin.ai.structure.AIRequestSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Configuration provider for the local Llama.cpp AI service.
 */
public class LlamaCppProvider implements AIProviderType {

    @Override
    public @Nonnull String getName() {
        return "Llama.cpp";
    }

    @Override
    public @Nonnull String getDisplayName() {
        return "Llama.cpp";
    }

    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        return new ArrayList<>() {
            {
                // The default is a localhost address on port 8080 with a /completion path. Users
                // must change it when the server runs on another host or port.
                add(new AIProviderStructureSetting("llamaCppURL", "SimpleText", "http://localhost:8080/completion"));
                add(new AIProviderStructureSetting("maxContentSize", "FixNumber", "0"));
            }
        };
    }

    @Override
    public void validate( @Nonnull ConfigValidator configValidator,
                          @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ConfigStructureSettings settings) {
        // The URL is only checked for being non-empty; it is not parsed or scheme-checked as in
        // CustomProvider.
        configValidator.checkNotEmpty("llamaCppURL");
        configValidator.checkNotEmpty("maxContentSize");
        configValidator.validateNumberRange(new ConfigKey("maxContentSize"), 0L, Long.MAX_VALUE);
    }

    @Override
    public Communicator createCommunicator( @Nonnull Map<@Nonnull String, @Nonnull String> settings ) {
        // A missing URL becomes an empty string, which is then passed to the communicator as is.
        String url = Objects.requireNonNullElse(settings.get("llamaCppURL"), "");
        String displayname = Objects.requireNonNullElse(settings.get("displayname"), "");
        // The size limit is parsed by AIRequestSettings.
        long maxContentSize = AIRequestSettings.getMaxContentSize(settings);
        return new LlamaCppCommunicator(url, displayname, maxContentSize);
    }

}
