package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Interface describing the settings for an AI provider in the admin-settings page.
 * Provides a method to create an instance of the Communicator, for the given settings.
 *
 * @see AIProviderManager#getAllAIProviders()
 */
@PublicApi
public interface AIProviderType
{

    /**
     * The name of the AI service type as a unique key as implemented in this plugin.
     * @return a key to identify this AI service type when used in the config properties.
     */
    @Nonnull
    String getName();

    /**
     * Value for the "displayname" to be displayed in the admin area.
     *
     * @return the name under which the AI provider is displayed in the admin area.
     */
    @Nonnull
    String getDisplayName();

    /**
     * Create an instance of the Communicator for the specific implementation of the AI service.
     * Providing the settings like the api key and other configurations like "URL", "model", etc...
     *
     * @param configProperties represents the config properties defining the api key
     * @return the instance to talk to the used AI service.
     */
    Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> configProperties);

    /**
     * Specify the required config options needed for the implementing AI service.
     *
     * @return the required properties for the {@link AIProviderType}
     */
    List<AIProviderStructureSetting> getConfigProperties();

    /**
     * Validate the current config.
     * The implementation should check values which are provided in the config properties
     * returned by the {@link AIProviderType#getConfigProperties()}.
     * <p>
     * Add messages if a property must be fixed by the user.
     *
     * @param validator the validator of the config.
     * @param list to add errors, warnings or informations.
     * @param settings the settings to validate.
     */
    void validate(@Nonnull ConfigValidator validator, @Nonnull ArrayList<ConfigValidationMsg> list,
        @Nonnull ConfigStructureSettings settings);
}
