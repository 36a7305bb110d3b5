/*
 * Declares the two settings of a Llama.cpp provider, a server URL and a content size, requires
 * both to be filled in, and builds a communicator from them.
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
import com.inet.plugin.ai.structure.AiSettingsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Llama.cpp provider configuration.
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
        // The URL defaults to a completion endpoint on localhost port 8080 and maxContentSize to
        // 0; there is no API key, model or prompt setting.
        return new ArrayList<>() {{
            add(new AIProviderStructureSetting("llamaCppURL", "SimpleText", "http://localhost:8080/completion"));
            add(new AIProviderStructureSetting("maxContentSize", "FixNumber", "0"));
        }};
    }

    @Override
    public void validate(@Nonnull ConfigValidator configValidator, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings) {
        // Both settings must be non-empty, and maxContentSize must lie between 0 and
        // Long.MAX_VALUE, so a negative size is rejected.
        configValidator.checkNotEmpty("llamaCppURL");
        configValidator.checkNotEmpty("maxContentSize");
        configValidator.validateNumberRange(new ConfigKey("maxContentSize"), 0, Long.MAX_VALUE);
    }

    @Override
    public Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> settings) {
        // An absent URL or display name becomes an empty string before the communicator is built,
        // and maxContentSize is read through the shared helper.
        String llamaCppURL = Objects.requireNonNullElse(settings.get("llamaCppURL"), "");
        String displayname = Objects.requireNonNullElse(settings.get("displayname"), "");
        long maxContentSize = AiSettingsUtils.getMaxContentSize(settings);
        return new LlamaCppCommunicator(llamaCppURL, displayname, maxContentSize);
    }
}
