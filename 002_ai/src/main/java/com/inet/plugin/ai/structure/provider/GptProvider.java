/*
 * Describes the GPT backend to the configuration and builds a ChatGptCommunicator. It is the only
 * provider here that also passes a reasoning level. Its settings are an API key, a system prompt,
 * a model whose default comes from a parsed JSON map, a size limit and a reasoning level; validate
 * checks only the model and the limit. The size limit and reasoning level are read through
 * AiSettingsUtils, while most other providers here use AIRequestSettings.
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
import com.inet.plugin.ai.server.provider.chatgpt.ChatGptCommunicator;
import com.inet.plugin.ai.structure.AiSettingsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Configuration provider for the GPT AI service.
 */
public class GptProvider implements AIProviderType {

    @Override
    public @Nonnull String getName() {
        return "GPT";
    }

    @Override
    public @Nonnull String getDisplayName() {
        return "GPT";
    }

    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        String modelDefaults = "{'Gemini':'gemini-pro','Claude':'claude-3-5-sonnet-20240620','GPT':'gpt-4o'}";
        String models =
                "{ 'Gemini': 'gemini-3.1-flash', 'Claude': 'claude-4.6-sonnet', 'GPT': 'gpt-5.2'}";
        // Only the "GPT" entry of the parsed map is used, as the gptmodel default. If that entry
        // is missing, the cast yields null.
        Map<?, ?> modelsMap = new Json().fromJson(models, Map.class);
        return new ArrayList<>() {
            {
                add(new AIProviderStructureSetting("apikey", "PasswordReloadSelectInputs", ""));
                add(new AIProviderStructureSetting("openaisystemprompt", "MultiLineText", ""));
                add(new AIProviderStructureSetting("gptmodel", "SelectEdit", (String) modelsMap.get("GPT")));
                add(new AIProviderStructureSetting("maxContentSize", "FixNumber", "0"));
                // reasoningLevel defaults to empty and is not checked in validate, so a blank
                // value is accepted here. How it is read is up to
                // AiSettingsUtils.getReasoningLevel.
                add(new AIProviderStructureSetting("reasoningLevel", "SimpleText", ""));
            }
        };
    }

    @Override
    public void validate( @Nonnull ConfigValidator configValidator,
                          @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ConfigStructureSettings settings) {
        // The apikey, system prompt and reasoning level are not checked.
        configValidator.checkNotEmpty("gptmodel");
        configValidator.checkNotEmpty("maxContentSize");
        configValidator.validateNumberRange(new ConfigKey("maxContentSize"), 0L, Long.MAX_VALUE);
    }

    @Override
    public Communicator createCommunicator( @Nonnull Map<@Nonnull String, @Nonnull String> settings ) {
        // Missing string keys become empty strings here. The reasoning level is read through
        // AiSettingsUtils instead of requireNonNullElse.
        String openaisystemprompt = Objects.requireNonNullElse(settings.get("openaisystemprompt"), "");
        String gptModel = Objects.requireNonNullElse(settings.get("gptmodel"), "");
        String gptApiKey = Objects.requireNonNullElse(settings.get("apikey"), "");
        String displayname = Objects.requireNonNullElse(settings.get("displayname"), "");
        // Constructor order: prompt, model, key, display name, limit, then reasoning level.
        long maxContentSize = AiSettingsUtils.getMaxContentSize(settings);
        String reasoningLevel = AiSettingsUtils.getReasoningLevel(settings);
        return new ChatGptCommunicator(openaisystemprompt, gptModel, gptApiKey, displayname,
                maxContentSize, reasoningLevel);
    }

}
