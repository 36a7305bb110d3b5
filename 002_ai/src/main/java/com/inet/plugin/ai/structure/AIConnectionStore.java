package com.inet.plugin.ai.structure;

import com.inet.plugin.ai.api.AIProviderType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interface for retrieving AI provider properties and details.
 */
public interface AIConnectionStore {

    /**
     * Retrieves the properties of the AI provider with the given display name.
     * The stored provider list has the format:
     * [
     *   {displayname: "", key: "", apikey: "", <ai provider specific properties>},
     *   ...
     * ]
     *
     * @param jsonProperties The display name of the AI provider, or an empty string for the first one.
     * @return The properties of the matching AI provider, or of the first one if no name is given or only one exists.
     * @throws IllegalStateException if no provider with the given name exists.
     */
    HashMap<String, String> getAIProviderProps(String jsonProperties) throws IllegalStateException;

    /**
     * Get a collection of the properties of all AI providers.
     *
     * @return AI providers' properties.
     */
    ArrayList<HashMap<String, String>> getAllAIProviderProps();

    /**
     * Get the provider type of an AI provider's properties.
     *
     * @param providerProps The AI provider's properties.
     * @return the provider type, or null if the provider type is not recognized.
     */
    AIProviderType getAIProvider( HashMap<String, String> providerProps );

}
