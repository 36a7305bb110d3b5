/*
 * Declares the settings for a DeepSeek provider, requires a model and a content size, and builds a
 * communicator from the stored values, with empty strings for absent text settings.
 */
package com.inet.plugin.ai.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.server.provider.deepseek.DeepSeekCommunicator;
import com.inet.plugin.ai.structure.AiSettingsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * DeepSeek provider configuration.
 */
public class DeepSeekProvider implements AIProviderType {

    @Override
    public @Nonnull String getName() {
        return "DeepSeek";
    }

    @Override
    public @Nonnull String getDisplayName() {
        return "DeepSeek";
    }

    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        // A new list is made per call; the model defaults to deepseek-chat as plain text,
        // maxContentSize to 0 and every other entry to empty.
        return new ArrayList<>() {{
            add(new AIProviderStructureSetting("apikey", "Password", ""));
            add(new AIProviderStructureSetting("openaisystemprompt", "MultiLineText", ""));
            add(new AIProviderStructureSetting("gptmodel", "SimpleText", "deepseek-chat"));
            add(new AIProviderStructureSetting("maxContentSize", "FixNumber", "0"));
        }};
    }

    @Override
    public void validate(@Nonnull ConfigValidator configValidator, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings) {
        // The model and maxContentSize must be filled in, with maxContentSize in
        // 0..Long.MAX_VALUE; neither the API key nor the system prompt is checked.
        configValidator.checkNotEmpty("gptmodel");
        configValidator.checkNotEmpty("maxContentSize");
        configValidator.validateNumberRange(new ConfigKey("maxContentSize"), 0, Long.MAX_VALUE);
    }

    @Override
    public Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> settings) {
        // Absent keys become empty strings, so a map without a system prompt still yields a
        // communicator with an empty prompt.
        String openaisystemprompt = Objects.requireNonNullElse(settings.get("openaisystemprompt"), "");
        String gptmodel = Objects.requireNonNullElse(settings.get("gptmodel"), "");
        String apikey = Objects.requireNonNullElse(settings.get("apikey"), "");
        String displayname = Objects.requireNonNullElse(settings.get("displayname"), "");
        long maxContentSize = AiSettingsUtils.getMaxContentSize(settings);
        return new DeepSeekCommunicator(openaisystemprompt, gptmodel, apikey, displayname, maxContentSize);
    }
}
