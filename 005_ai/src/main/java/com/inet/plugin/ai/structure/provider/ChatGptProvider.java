/*
 * Defines the settings for a GPT model provider, validates them and builds a communicator, adding
 * a model-dependent reasoning level when none is configured. The default model shown in the
 * settings is taken from a JSON map keyed by provider name. createCommunicator reads the keys that
 * getConfigProperties declares, plus displayname, and asks defaultReasoningLevel only when the
 * configured reasoning level is empty.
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
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * OpenAI GPT provider configuration.
 */
public class ChatGptProvider implements AIProviderType {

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
        String modelsString = "{'Gemini':'gemini-pro','Claude':'claude-3-5-sonnet-20240620','GPT':'gpt-4o'}";
        // The map is parsed from a JSON literal on every call, and only its GPT entry is used
        // below, as the default for gptmodel.
        Map<String, String> models = new Json().fromJson("{ 'Gemini': 'gemini-3.5-flash-lite', 'Claude': 'claude-haiku-4-5-20251001', 'GPT': 'gpt-5.6-luna'}", Map.class);

        return new ArrayList<>() {{
            add(new AIProviderStructureSetting("apikey", "PasswordReloadSelectInputs", ""));
            add(new AIProviderStructureSetting("openaisystemprompt", "MultiLineText", ""));
            add(new AIProviderStructureSetting("gptmodel", "SelectEdit", models.get("GPT")));
            add(new AIProviderStructureSetting("maxContentSize", "FixNumber", "0"));
            add(new AIProviderStructureSetting("reasoningLevel", "SimpleText", ""));
        }};
    }

    @Override
    public void validate(@Nonnull ConfigValidator configValidator, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings) {
        // Only the model and maxContentSize are required, with maxContentSize limited to
        // 0..Long.MAX_VALUE; the API key, prompt and reasoningLevel are not checked.
        configValidator.checkNotEmpty("gptmodel");
        configValidator.checkNotEmpty("maxContentSize");
        configValidator.validateNumberRange(new ConfigKey("maxContentSize"), 0, Long.MAX_VALUE);
    }

    @Override
    public Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> settings) {
        String openaisystemprompt = Objects.requireNonNullElse(settings.get("openaisystemprompt"), "");
        String gptmodel = Objects.requireNonNullElse(settings.get("gptmodel"), "");
        String apikey = Objects.requireNonNullElse(settings.get("apikey"), "");
        String displayname = Objects.requireNonNullElse(settings.get("displayname"), "");
        long maxContentSize = AiSettingsUtils.getMaxContentSize(settings);
        String reasoningLevel = AiSettingsUtils.getReasoningLevel(settings);
        // A non-empty reasoning level is kept as configured; only an empty one is replaced, so an
        // empty setting with model gpt-5.6-luna yields none, while with gpt-4o it stays empty.
        if (reasoningLevel.isEmpty()) {
            reasoningLevel = defaultReasoningLevel(gptmodel);
        }
        return new ChatGptCommunicator(openaisystemprompt, gptmodel, apikey, displayname, maxContentSize, reasoningLevel);
    }

    /**
     * Returns the automatic reasoning default used when no explicit reasoning level is configured.
     *
     * @param model configured GPT model name, null allowed
     * @return reasoning effort, or empty if no default applies
     */
    static String defaultReasoningLevel(String model) {
        if (model == null) {
            return "";
        }
        // Matching is by prefix on the lowercased name, and the checks run in order so narrower
        // prefixes win: gpt-5.5-pro gets medium before the broader gpt-5.5 test could give none,
        // and gpt-5-pro gets high before the gpt-5- test could give minimal.
        String normalized = model.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("gpt-6-astra")) {
            return "low";
        }
        if (normalized.startsWith("gpt-5.5-pro") || normalized.startsWith("gpt-5.4-pro") || normalized.startsWith("gpt-5.2-pro")) {
            return "medium";
        }
        if (normalized.startsWith("gpt-5-pro")) {
            return "high";
        }
        if (normalized.startsWith("gpt-5.6-") || normalized.startsWith("gpt-5.5") || normalized.startsWith("gpt-5.4")
            || normalized.startsWith("gpt-5.2") || normalized.startsWith("gpt-5.1")) {
            return "none";
        }
        if (normalized.startsWith("gpt-5.3-codex") || normalized.startsWith("o3")) {
            return "low";
        }
        // Only the exact name gpt-5 or a gpt-5- name not caught above gets minimal; a name such as
        // gpt-5.3-mini or gpt-4o matches none of the prefixes and returns empty.
        if (normalized.equals("gpt-5") || normalized.startsWith("gpt-5-")) {
            return "minimal";
        }
        return "";
    }
}
