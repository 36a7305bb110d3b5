/*
 * Contract for listing configured AI providers and picking one by name.
 */
package com.inet.plugin.ai.structure;

import java.util.ArrayList;

public interface AIProviderRegistry {
    AIProvider findProvider(String providerName) throws IllegalStateException;

    ArrayList<AIProvider> getProviders();
}
