/*
 * Declares the settings of a Claude model provider, requires a model and a content size, and
 * builds a communicator from the stored values. It has no system prompt or reasoning setting, and
 * the model is stored under the gptmodel key.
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
import com.inet.plugin.ai.server.provider.claude.ClaudeCommunicator;
import com.inet.plugin.ai.structure.AiSettingsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Claude provider configuration.
 */
public class ClaudeProvider implements AIProviderType {

    @Override
    public @Nonnull String getName() {
        return "Claude";
    }

    @Override
    public @Nonnull String getDisplayName() {
        return "Claude";
    }

    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        String modelsString = "{'Gemini':'gemini-pro','Claude':'claude-3-5-sonnet-20240620','GPT':'gpt-4o'}";
        // Only the Claude entry of the parsed map is used; if that key were absent the model
        // default would become an empty string rather than null.
        Map<String, String> models = new Json().fromJson("{ 'Gemini': 'gemini-3.5-flash-lite', 'Claude': 'claude-haiku-4-5-20251001', 'GPT': 'gpt-5.6-luna'}", Map.class);
        String selectClaudeModel = Objects.requireNonNullElse(models.get("Claude"), "");

        // A fresh list is built per call, with the API key default empty, the model default from
        // the map lookup and maxContentSize defaulting to 0.
        return new ArrayList<>() {{
            add(new AIProviderStructureSetting("apikey", "PasswordReloadSelectInputs", ""));
            add(new AIProviderStructureSetting("gptmodel", "SelectEdit", selectClaudeModel));
            add(new AIProviderStructureSetting("maxContentSize", "FixNumber", "0"));
        }};
    }

    @Override
    public void validate(@Nonnull ConfigValidator configValidator, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings) {
        // The model and maxContentSize must be non-empty, with maxContentSize between 0 and
        // Long.MAX_VALUE; the API key is not required here.
        configValidator.checkNotEmpty("gptmodel");
        configValidator.checkNotEmpty("maxContentSize");
        configValidator.validateNumberRange(new ConfigKey("maxContentSize"), 0, Long.MAX_VALUE);
    }

    @Override
    public Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> settings) {
        // Absent entries turn into empty strings, so the model, key and display name passed on are
        // never null.
        String gptmodel = Objects.requireNonNullElse(settings.get("gptmodel"), "");
        String apikey = Objects.requireNonNullElse(settings.get("apikey"), "");
        String displayname = Objects.requireNonNullElse(settings.get("displayname"), "");
        long maxContentSize = AiSettingsUtils.getMaxContentSize(settings);
        return new ClaudeCommunicator(gptmodel, apikey, displayname, maxContentSize);
    }
}
