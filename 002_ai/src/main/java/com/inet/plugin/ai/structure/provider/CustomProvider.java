/*
 * Describes a user-supplied AI endpoint to the configuration. Unlike the other providers here, it
 * does most of its own validation: it reads raw values from the settings and appends localized
 * messages to the list instead of relying only on the validator. validate requires a URL and a
 * model, warns when the token is missing, and hands a present URL to validateUrl. validateUrl
 * parses the URL, checks the scheme, then calls hasCompletionsPath to warn when the path contains
 * none of three known endpoint paths. createCommunicator maps the saved keys into a
 * CustomCommunicator.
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
import com.inet.plugin.ai.structure.AIRequestSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Configuration provider for a custom AI service.
 */
public class CustomProvider implements AIProviderType {

    @Override
    public @Nonnull String getName() {
        return "Custom";
    }

    @Override
    public @Nonnull String getDisplayName() {
        // The display name comes from the plugin's message bundle, so it can change with the
        // locale while getName stays the fixed key "Custom".
        return AIServerPlugin.MSG.getMsg("provider.custom");
    }

    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        String modelDefaults = "{'Gemini':'gemini-pro','Claude':'claude-3-5-sonnet-20240620','GPT':'gpt-4o'}";
        String models =
                "{ 'Gemini': 'gemini-3.1-flash', 'Claude': 'claude-4.6-sonnet', 'GPT': 'gpt-5.2'}";
        Map<?, ?> modelsMap = new Json().fromJson(models, Map.class);
        return new ArrayList<>() {
            {
                // This provider uses its own keys customURL, customapikey and custom_model.
                // openaisystemprompt and maxContentSize share their names with other providers.
                add(new AIProviderStructureSetting("customURL", "SimpleText", ""));
                add(new AIProviderStructureSetting("customapikey", "Password", ""));
                add(new AIProviderStructureSetting("openaisystemprompt", "MultiLineText", ""));
                add(new AIProviderStructureSetting("custom_model", "SimpleText", ""));
                add(new AIProviderStructureSetting("maxContentSize", "FixNumber", "0"));
            }
        };
    }

    @Override
    public void validate( @Nonnull ConfigValidator configValidator, @Nonnull ArrayList<ConfigValidationMsg> messages,
            @Nonnull ConfigStructureSettings settings) {
        // URL validation
        String customURL = settings.getValue("customURL");
        if (customURL == null || customURL.trim().isEmpty()) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    AIServerPlugin.MSG.getMsg("custom.validation.url.required"), "customURL"));
        } else {
            validateUrl(customURL.trim(), messages);
        }
        //Model validation
        String customModel = settings.getValue("custom_model");
        // A missing model is reported as Invalid. A missing token below only gets a Warning, so a
        // key-less endpoint is flagged less severely.
        if (customModel == null || customModel.trim().isEmpty()) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    AIServerPlugin.MSG.getMsg("custom.validation.model.required"), "custom_model"));
        }
        // Token
        String apiKey = settings.getValue("customapikey");
        if (apiKey == null || apiKey.trim().isEmpty()) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Warning,
                    AIServerPlugin.MSG.getMsg("custom.validation.token.missing"), "customapikey"));
        }
        // This range check uses the overload that takes the key together with its current value
        // read from settings, not the ConfigKey form used elsewhere.
        configValidator.checkNotEmpty("maxContentSize");
        configValidator.validateNumberRange("maxContentSize",
                settings.getValue("maxContentSize"),0L, Long.MAX_VALUE);
    }

    @Override
    public Communicator createCommunicator( @Nonnull Map<@Nonnull String, @Nonnull String> settings ) {
        // Each missing key becomes an empty string before the communicator is built.
        String customURL = Objects.requireNonNullElse(settings.get("customURL"), "");
        String openaisystemprompt = Objects.requireNonNullElse(settings.get("openaisystemprompt"), "");
        String model = Objects.requireNonNullElse(settings.get("custom_model"), "");
        String customToken = Objects.requireNonNullElse(settings.get("customapikey"), "");
        String displayname = Objects.requireNonNullElse(settings.get("displayname"), "");
        long maxContentSize = AIRequestSettings.getMaxContentSize(settings);
        return new CustomCommunicator(customURL, openaisystemprompt,
                model, customToken, displayname, maxContentSize);
    }

    /**
     * Validates the custom base URL.
     *
     * @param urlString the entered base URL
     * @param messages the list of validation messages to extend
     */
    private void validateUrl( @Nonnull String urlString, @Nonnull ArrayList<ConfigValidationMsg> messages ) {
        // The method returns after the first failure, so a malformed URL yields exactly one
        // Invalid message and no scheme or path messages.
        final URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    AIServerPlugin.MSG.getMsg("custom.validation.url.invalid"), "customURL"));
            return;
        }
        String protocol = url.getProtocol();
        if (protocol == null || (!protocol.equalsIgnoreCase("http") && !protocol.equalsIgnoreCase("https"))) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    AIServerPlugin.MSG.getMsg("custom.validation.url.protocol", protocol), "customURL"));
            return;
        }
        // A path that matches none of the known endpoints only adds a Warning, so an endpoint at
        // an unusual path gets no Invalid message from this method.
        if (!hasCompletionsPath(url)) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Warning,
                    AIServerPlugin.MSG.getMsg("custom.validation.url.endpoint"), "customURL"));
        }
    }

    /**
     * Checks whether the URL path contains a known OpenAI completions endpoint.
     *
     * @param url the parsed URL
     * @return {@code true} if a known completions path is present
     */
    private boolean hasCompletionsPath( @Nonnull URL url ) {
        String path = url.getPath();
        if (path == null || path.isEmpty()) {
            return false;
        }
        // Lower-casing with Locale.ROOT keeps the match free of locale case rules, so
        // "/V1/Chat/Completions" matches. Because contains is used, a prefix is also accepted, as
        // in "/proxy/v1/responses".
        String lowerPath = path.toLowerCase(Locale.ROOT);
        return lowerPath.contains("/v1/chat/completions") || lowerPath.contains("/v1/completions")
                || lowerPath.contains("/v1/responses");
    }
}
