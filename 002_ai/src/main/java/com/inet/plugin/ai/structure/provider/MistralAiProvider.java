/*
 * Describes the Mistral AI backend to the configuration: an API key, a system prompt, a free-text
 * model with a fixed default and a size limit. validate checks the model and the limit, and
 * createCommunicator builds a MistralAiCommunicator. It uses the shared keys apikey,
 * openaisystemprompt and gptmodel, and reads the size limit through AiSettingsUtils, as
 * GptProvider does.
 */
package com.inet.plugin.ai.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.server.provider.mistralai.MistralAiCommunicator;
import com.inet.plugin.ai.structure.AiSettingsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Configuration provider for the Mistral AI service.
 */
public class MistralAiProvider implements AIProviderType {

    @Override
    public @Nonnull String getName() {
        return "Mistral AI";
    }

    @Override
    public @Nonnull String getDisplayName() {
        return "Mistral AI";
    }

    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        // Each call returns a new list in insertion order. The model is a SimpleText field, so any
        // name may be typed over the default.
        return new ArrayList<>() {
            {
                add(new AIProviderStructureSetting("apikey", "Password", ""));
                add(new AIProviderStructureSetting("openaisystemprompt", "MultiLineText", ""));
                add(new AIProviderStructureSetting("gptmodel", "SimpleText", "mistral-small-latest"));
                add(new AIProviderStructureSetting("maxContentSize", "FixNumber", "0"));
            }
        };
    }

    @Override
    public void validate( @Nonnull ConfigValidator configValidator,
                          @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ConfigStructureSettings settings) {
        // Only the model and the size limit are checked; the key and prompt may stay blank.
        configValidator.checkNotEmpty("gptmodel");
        configValidator.checkNotEmpty("maxContentSize");
        configValidator.validateNumberRange(new ConfigKey("maxContentSize"), 0L, Long.MAX_VALUE);
    }

    @Override
    public Communicator createCommunicator( @Nonnull Map<@Nonnull String, @Nonnull String> settings ) {
        // Each missing string key becomes an empty string before the communicator is built.
        String openaisystemprompt = Objects.requireNonNullElse(settings.get("openaisystemprompt"), "");
        String gptModel = Objects.requireNonNullElse(settings.get("gptmodel"), "");
        String gptApiKey = Objects.requireNonNullElse(settings.get("apikey"), "");
        String displayname = Objects.requireNonNullElse(settings.get("displayname"), "");
        // The size limit is parsed by AiSettingsUtils, not AIRequestSettings.
        long maxContentSize = AiSettingsUtils.getMaxContentSize(settings);
        return new MistralAiCommunicator(openaisystemprompt, gptModel, gptApiKey, displayname, maxContentSize);
    }

}
