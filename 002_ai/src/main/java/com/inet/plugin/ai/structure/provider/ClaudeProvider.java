/*
 * Describes the Claude backend to the configuration: an API key, a model and a size limit.
 * validate checks the model and the limit, and createCommunicator builds a ClaudeCommunicator from
 * the saved map. The model default shown in the form comes from a small JSON map of provider names
 * to model names, which is parsed again on every call to getConfigProperties.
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
import com.inet.plugin.ai.structure.AIRequestSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Configuration provider for the Claude AI service.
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
        String modelDefaults = "{'Gemini':'gemini-pro','Claude':'claude-3-5-sonnet-20240620','GPT':'gpt-4o'}";
        String models =
                "{ 'Gemini': 'gemini-3.1-flash', 'Claude': 'claude-4.6-sonnet', 'GPT': 'gpt-5.2'}";
        // The single-quoted text is parsed with the plugin's Json helper into a map keyed by
        // provider name. Only its "Claude" entry is used, as the default for gptmodel.
        Map<?, ?> modelsMap = new Json().fromJson(models, Map.class);
        // If the map has no "Claude" entry, the cast yields null and the default falls back to an
        // empty string, which the non-empty check in validate would then reject.
        String claudeModel = Objects.requireNonNullElse((String)modelsMap.get("Claude"), "");
        return new ArrayList<>() {
            {
                add(new AIProviderStructureSetting("apikey", "PasswordReloadSelectInputs", ""));
                add(new AIProviderStructureSetting("gptmodel", "SelectEdit", claudeModel));
                add(new AIProviderStructureSetting("maxContentSize", "FixNumber", "0"));
            }
        };
    }

    @Override
    public void validate( @Nonnull ConfigValidator configValidator,
                          @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ConfigStructureSettings settings) {
        // Only the model and the size limit are checked; the API key may be blank.
        configValidator.checkNotEmpty("gptmodel");
        configValidator.checkNotEmpty("maxContentSize");
        configValidator.validateNumberRange(new ConfigKey("maxContentSize"), 0L, Long.MAX_VALUE);
    }

    @Override
    public Communicator createCommunicator( @Nonnull Map<@Nonnull String, @Nonnull String> settings ) {
        // Missing keys become empty strings. The model is read from the shared gptmodel key, even
        // though the service is Claude.
        String gptModel = Objects.requireNonNullElse(settings.get("gptmodel"), "");
        String gptApiKey = Objects.requireNonNullElse(settings.get("apikey"), "");
        String displayname = Objects.requireNonNullElse(settings.get("displayname"), "");
        long maxContentSize = AIRequestSettings.getMaxContentSize(settings);
        return new ClaudeCommunicator(gptModel, gptApiKey, displayname, maxContentSize);
    }

}
