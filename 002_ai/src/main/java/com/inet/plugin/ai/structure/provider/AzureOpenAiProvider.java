/*
 * Describes the Azure OpenAI backend to the plugin's configuration. It gives the provider name,
 * lists the settings a user fills in with their input type and default, checks them through the
 * host validator, and turns a saved settings map into an AzureCommunicator. The keys listed in
 * getConfigProperties are the same keys that validate checks and createCommunicator reads, so
 * renaming a key means changing it in all three places.
 */
package com.inet.plugin.ai.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.server.provider.azure.AzureCommunicator;
import com.inet.plugin.ai.structure.AIRequestSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Configuration provider for the Azure OpenAI service.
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

    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        // Each call builds a new anonymous ArrayList subclass and fills it in its initializer, so
        // callers never share one list. Entries keep the order they are added in, and each gives
        // key, input type and default value.
        return new ArrayList<>() {
            {
                add(new AIProviderStructureSetting("azureEndpoint", "SimpleText", ""));
                add(new AIProviderStructureSetting("azureDeployment", "SimpleText", ""));
                add(new AIProviderStructureSetting("azureApiVersion", "SimpleText", "2024-06-01"));
                add(new AIProviderStructureSetting("openaisystemprompt", "MultiLineText", ""));
                add(new AIProviderStructureSetting("apikey", "Password", ""));
                // The default "0" lies inside the range that validate accepts, whose lower bound
                // is zero.
                add(new AIProviderStructureSetting("maxContentSize", "FixNumber", "0"));
            }
        };
    }

    @Override
    public void validate( @Nonnull ConfigValidator configValidator,
                          @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ConfigStructureSettings settings) {
        // The endpoint, deployment, API version and size limit must all be non-empty. The system
        // prompt and apikey are not checked here, so they may stay blank.
        configValidator.checkNotEmpty("azureEndpoint");
        configValidator.checkNotEmpty("azureDeployment");
        configValidator.checkNotEmpty("azureApiVersion");
        configValidator.checkNotEmpty("maxContentSize");
        configValidator.validateNumberRange(new ConfigKey("maxContentSize"), 0L, Long.MAX_VALUE);
    }

    @Override
    public Communicator createCommunicator( @Nonnull Map<@Nonnull String, @Nonnull String> settings ) {
        // Each missing key becomes an empty string instead of null before it reaches the
        // communicator. displayname is not among the listed properties but is read from the same
        // map.
        String azureEndpoint = Objects.requireNonNullElse(settings.get("azureEndpoint"), "");
        String azureDeployment = Objects.requireNonNullElse(settings.get("azureDeployment"), "");
        String azureApiVersion = Objects.requireNonNullElse(settings.get("azureApiVersion"), "");
        String openaisystemprompt = Objects.requireNonNullElse(settings.get("openaisystemprompt"), "");
        String azureApiKey = Objects.requireNonNullElse(settings.get("apikey"), "");
        String displayname = Objects.requireNonNullElse(settings.get("displayname"), "");
        // The size limit is turned into a long by the shared AIRequestSettings helper rather than
        // parsed here.
        long maxContentSize = AIRequestSettings.getMaxContentSize(settings);
        return new AzureCommunicator(azureEndpoint, azureDeployment, azureApiVersion, openaisystemprompt,
                                     azureApiKey, displayname, maxContentSize);
    }

}
