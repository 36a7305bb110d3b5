/*
 * Configures a provider reached at a user-given URL, with its own URL, token and model keys, and
 * validates them by adding messages to the list directly as well as through the config validator.
 * The URL is checked in stages: presence first, then parsing, scheme and path through validateUrl
 * and hasCompletionPath. A missing URL or model yields an Invalid message, while a missing token
 * or an unexpected path only yields a Warning. createCommunicator reads the same keys back, with
 * empty strings for absent ones.
 */
package com.inet.plugin.ai.structure.provider;

import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.server.provider.custom.CustomCommunicator;
import com.inet.plugin.ai.structure.AiSettingsUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Provider configuration for custom OpenAI-compatible communicators.
 */
public class CustomProvider implements AIProviderType {

    @Override
    public @Nonnull String getName() {
        return "Custom";
    }

    @Override
    public @Nonnull String getDisplayName() {
        // Unlike the fixed name returned by getName, the display name is looked up through
        // AIServerPlugin.MSG, so its text comes from the plugin's messages.
        return AIServerPlugin.MSG.getMsg("provider.custom");
    }

    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        String modelsString = "{'Gemini':'gemini-pro','Claude':'claude-3-5-sonnet-20240620','GPT':'gpt-4o'}";
        Map<String, String> models = new Json().fromJson("{ 'Gemini': 'gemini-3.5-flash-lite', 'Claude': 'claude-haiku-4-5-20251001', 'GPT': 'gpt-5.6-luna'}", Map.class);

        // Every entry defaults to empty except maxContentSize, which defaults to 0.
        return new ArrayList<>() {{
            add(new AIProviderStructureSetting("customURL", "SimpleText", ""));
            add(new AIProviderStructureSetting("customapikey", "Password", ""));
            add(new AIProviderStructureSetting("openaisystemprompt", "MultiLineText", ""));
            add(new AIProviderStructureSetting("custom_model", "SimpleText", ""));
            add(new AIProviderStructureSetting("maxContentSize", "FixNumber", "0"));
        }};
    }

    @Override
    public void validate(@Nonnull ConfigValidator configValidator, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings) {
        String customURL = settings.getValue("customURL");
        // A null or whitespace-only URL is reported as required and is not parsed; otherwise the
        // trimmed value is parsed, so surrounding spaces alone do not make it invalid.
        if (customURL == null || customURL.trim().isEmpty()) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, AIServerPlugin.MSG.getMsg("custom.validation.url.required"), "customURL"));
        } else {
            validateUrl(customURL.trim(), messages);
        }

        String custom_model = settings.getValue("custom_model");
        if (custom_model == null || custom_model.trim().isEmpty()) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, AIServerPlugin.MSG.getMsg("custom.validation.model.required"), "custom_model"));
        }

        // A missing or blank token is reported as a Warning, not as Invalid.
        String apiToken = settings.getValue("customapikey");
        if (apiToken == null || apiToken.trim().isEmpty()) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Warning, AIServerPlugin.MSG.getMsg("custom.validation.token.missing"), "customapikey"));
        }

        configValidator.checkNotEmpty("maxContentSize");
        // This overload takes the key and the raw value read from the settings, and the value must
        // lie in 0..Long.MAX_VALUE.
        configValidator.validateNumberRange("maxContentSize", settings.getValue("maxContentSize"), 0, Long.MAX_VALUE);
    }

    @Override
    public Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> settings) {
        String customURL = Objects.requireNonNullElse(settings.get("customURL"), "");
        String systemPrompt = Objects.requireNonNullElse(settings.get("openaisystemprompt"), "");
        String custom_model = Objects.requireNonNullElse(settings.get("custom_model"), "");
        String customapikey = Objects.requireNonNullElse(settings.get("customapikey"), "");
        String displayname = Objects.requireNonNullElse(settings.get("displayname"), "");
        long maxContentSize = AiSettingsUtils.getMaxContentSize(settings);
        return new CustomCommunicator(customURL, systemPrompt, custom_model, customapikey, displayname, maxContentSize);
    }

    private void validateUrl(@Nonnull String url, @Nonnull ArrayList<ConfigValidationMsg> messages) {
        URL parsedUrl;
        try {
            parsedUrl = new URL(url);
        } catch (MalformedURLException e) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, AIServerPlugin.MSG.getMsg("custom.validation.url.invalid"), "customURL"));
            return;
        }

        String protocol = parsedUrl.getProtocol();
        if (protocol == null || (!protocol.equalsIgnoreCase("http") && !protocol.equalsIgnoreCase("https"))) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, AIServerPlugin.MSG.getMsg("custom.validation.url.protocol", protocol), "customURL"));
            return;
        }

        if (!hasCompletionPath(parsedUrl)) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Warning, AIServerPlugin.MSG.getMsg("custom.validation.url.endpoint"), "customURL"));
        }
    }

    private boolean hasCompletionPath(@Nonnull URL url) {
        String path = url.getPath();
        if (path == null || path.isEmpty()) {
            return false;
        }
        String normalized = path.toLowerCase(Locale.ROOT);
        return normalized.contains("/v1/chat/completions")
                || normalized.contains("/v1/completions")
                || normalized.contains("/v1/responses");
    }
}
