/*
 * Reads the provider list from the stored configuration and picks a provider by name. getProviders
 * parses the JSON and, if that fails, logs the error and returns an empty list, which makes
 * findProvider throw. findProvider falls back to the first entry, so the order the configuration
 * page keeps decides the default provider.
 */
package com.inet.plugin.ai.structure;

import com.inet.config.ConfigValue;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.ai.AIServerPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;
import java.util.stream.Collectors;

public class ConfigProviderRegistry implements AIProviderRegistry {
    private final static ConfigValue<String> PROVIDERS_CONFIG = new ConfigValue<>(
            AIConfigKeys.PROVIDERS_KEY);

    @Override
    public AIProvider findProvider(String providerName) throws IllegalStateException {
        ArrayList<AIProvider> providers = getProviders();

        // With no providers the message gets an empty list of known names.
        if (providers.isEmpty()) {
            throw new IllegalStateException(
                    AIServerPlugin.MSG.getMsg("botcommand.unknownprovider", providerName, ""));
        }
        // The first entry is returned without any name check when the name is "" or only one
        // provider exists, even if the name matches nothing.
        AIProvider provider = providers.get(0);

        if (!"".equals(providerName) && providers.size() > 1) {
            // Spaces become hyphens on both sides and case is ignored, so "My Bot" finds a
            // provider named "my-bot"; the first match wins.
            String slugifyProviderName = providerName.replace(' ', '-');

            Optional<AIProvider> providerByName = providers.stream()
                    .filter((p) -> p.getDisplayName().replace(' ', '-').equalsIgnoreCase(slugifyProviderName)).findFirst();
            if (!providerByName.isPresent()) {
                // The error lists every configured name joined with ", " so the caller can see
                // valid choices.
                String knownNames = providers.stream().map(AIProvider::getDisplayName).collect(Collectors.joining(", "));
                throw new IllegalStateException(
                        AIServerPlugin.MSG.getMsg("botcommand.unknownprovider", providerName, knownNames));
            }
            provider = providerByName.get();
        }
        return provider;
    }

    @Override
    public ArrayList<AIProvider> getProviders() {
        // retrieve the configs from the configuration
        ArrayList<AIProvider> providers;
        // A parse failure is logged and yields an empty list rather than an exception.
        try {
            String config = PROVIDERS_CONFIG.get();
            providers = new Json().fromJson(config,
                    new JsonParameterizedType(ArrayList.class, AIProvider.class), new HashMap<>());
        } catch (Exception e) {
            AIServerPlugin.LOGGER.error(e);
            providers = new ArrayList<>();
        }
        return providers;
    }
}
