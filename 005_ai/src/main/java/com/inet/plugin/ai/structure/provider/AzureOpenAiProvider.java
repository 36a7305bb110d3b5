/*
 * Describes the settings of one AI provider that is reached through an endpoint, a deployment name
 * and an API version, checks them, and turns a stored settings map into a communicator. The keys
 * declared in getConfigProperties are the ones validate checks and createCommunicator reads back,
 * so a renamed key must change in all three places. createCommunicator also reads a displayname
 * entry that is not in the property list.
 */
package com.inet.plugin.ai.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.server.provider.azure.AzureOpenAiCommunicator;
import com.inet.plugin.ai.structure.AiSettingsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Azure OpenAI provider configuration.
 */
public class AzureOpenAiProvider implements AIProviderType {

    @Override
    public @Nonnull String getName() {
        return "Azure OpenAI";
    }

    @Override
    public @Nonnull String getDisplayName() {
        return "Azure OpenAI";
    }

    /**
     * Builds a new list on each call through an anonymous ArrayList subclass whose initializer
     * adds the entries; each entry holds a key, an input type name and a default, and only the API
     * version and maxContentSize get non-empty defaults.
     */
    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        return new ArrayList<>() {{
            add(new AIProviderStructureSetting("azureEndpoint", "SimpleText", ""));
            add(new AIProviderStructureSetting("azureDeployment", "SimpleText", ""));
            add(new AIProviderStructureSetting("azureApiVersion", "SimpleText", "2024-06-01"));
            add(new AIProviderStructureSetting("openaisystemprompt", "MultiLineText", ""));
            add(new AIProviderStructureSetting("apikey", "Password", ""));
            add(new AIProviderStructureSetting("maxContentSize", "FixNumber", "0"));
        }};
    }

    @Override
    public void validate(@Nonnull ConfigValidator configValidator, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings) {
        // Endpoint, deployment and API version must be filled in; the system prompt and API key
        // are not checked here.
        configValidator.checkNotEmpty("azureEndpoint");
        configValidator.checkNotEmpty("azureDeployment");
        configValidator.checkNotEmpty("azureApiVersion");
        configValidator.checkNotEmpty("maxContentSize");
        // maxContentSize must lie in the range 0 to Long.MAX_VALUE, so a value such as -1 is
        // rejected.
        configValidator.validateNumberRange(new ConfigKey("maxContentSize"), 0, Long.MAX_VALUE);
    }

    @Override
    public Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> settings) {
        // Each absent key becomes an empty string, so the communicator gets no null for these
        // strings; maxContentSize goes through the shared helper instead of the raw map.
        String azureEndpoint = Objects.requireNonNullElse(settings.get("azureEndpoint"), "");
        String azureDeployment = Objects.requireNonNullElse(settings.get("azureDeployment"), "");
        String azureApiVersion = Objects.requireNonNullElse(settings.get("azureApiVersion"), "");
        String systemPrompt = Objects.requireNonNullElse(settings.get("openaisystemprompt"), "");
        String apikey = Objects.requireNonNullElse(settings.get("apikey"), "");
        String displayname = Objects.requireNonNullElse(settings.get("displayname"), "");
        long maxContentSize = AiSettingsUtils.getMaxContentSize(settings);
        return new AzureOpenAiCommunicator(azureEndpoint, azureDeployment, azureApiVersion, systemPrompt, apikey, displayname, maxContentSize);
    }
}
