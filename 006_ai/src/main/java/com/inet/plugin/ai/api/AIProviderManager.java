package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKey;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.structure.AIProviderAccessor;
import com.inet.plugin.ai.structure.AIProviderSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The AI Provider Manager. Access the current AI provider & Communicator.
 */
@PublicApi
public class AIProviderManager
{

    /**
     * Use this {@link ConfigKey} if
     * you want to show/manipulate the Server-Setup for the AI Providers in admin/config.
     */
    @Nonnull
    public final static ConfigKey AI_PROVIDERS = AIProviderSettings.AI_PROVIDERS;

    /**
     * Both the raw per-provider property maps and their conversion into provider types come from
     * this accessor. Nothing is cached here, so every lookup reads the current configuration.
     */
    private AIProviderAccessor accessor;

    /**
     * Get the Singleton instance.
     * @return the extension managing the list of all registered {@link AIProviderType AIProviderTypes}
     */
    public static AIProviderManager getInstance()
    {
        // Returns the instance held by AIServerPlugin. This method never creates one.
        return AIServerPlugin.AI_MANAGER_INSTANCE;
    }

    public AIProviderManager(AIProviderAccessor accessor)
    {
        this.accessor = accessor;
    }

    /**
     * Get all AI Providers which have been configured in the admin area.
     *
     * @see AIProviderManager#getDefaultAIProvider()
     * @return the list of {@link AIProviderType} instances
     */
    @Nonnull
    public List<AIProviderType> getAllAIProviders()
    {
        // There is one provider type per configured map, in admin config order.
        ArrayList<HashMap<String, String>> props = accessor.getAllAIProviderProps();
        return props.stream()
                .map(prop -> accessor.toProviderType(prop)).collect(Collectors.toList());
    }

    /**
     * Get the default AI Provider.
     * If there is one AI-provider only configured, the provider with its settings is returned.
     *
     * If multiple providers are configured in the admin area the first in the list is returned.
     * Which is also the first in the admin area config list.
     *
     * @see AIProviderManager#getAllAIProviders()
     * @return the provider type or <code>null</code> if none.
     */
    @Nullable
    public AIProviderType getDefaultAIProvider()
    {
        ArrayList<HashMap<String, String>> props = accessor.getAllAIProviderProps();
        if (props.isEmpty())
        {
            return null;
        }
        // Index 0 is the first entry in the admin config list.
        return accessor.toProviderType(props.get(0));
    }

    /**
     *
     * @return the properties of all configured AI providers, one map per provider
     */
    public ArrayList<HashMap<String, String>> getAllAIProviderProps()
    {
        return accessor.getAllAIProviderProps();
    }

    /**
     * Get a Communicator for the first configured AI Provider.
     * This is a connection to the AI knowing which Provider and it's settings.
     * @return a new Communicator instance or <code>null</code> if no Provider is configured.
     */
    @Nullable
    public Communicator getDefaultCommunicator()
    {
        AIProviderType provider = getDefaultAIProvider();
        if (provider == null)
        {
            return null;
        }
        // The communicator gets the settings map of the first configured entry, which is the same
        // entry the default provider was built from.
        return provider.createCommunicator(getAllAIProviderProps().get(0));
    }

    /**
     * Get a Communicator for an AI Provider with the specific name.
     * If there is no provider with the exact name, <code>null</code> is returned.
     * @param providerName the displayName of the AI Provider as configured in the Product Admin.
     * @return a new Communicator instance or <code>null</code>.
     */
    @Nullable
    public Communicator getCommunicator(@Nullable String providerName)
    {
       if (providerName == null)
       {
           return null;
       }
       HashMap<String, String> props = null;
       for (HashMap<String, String> p : getAllAIProviderProps())
       {
           // The match is exact and case-sensitive. If display names repeat, the first entry wins.
           if (providerName.equals(p.get("displayname")))
           {
               props = p;
               break;
           }
       }
       if (props == null)
       {
           return null;
       }
       AIProviderType provider = null;
       for (AIProviderType p : getAllAIProviders())
       {
           // The entry's "key" is compared with each provider's getName(). An entry without "key"
           // never matches, so the method returns null.
           String prop = props.get("key");
           if (prop != null && prop.equals(p.getName()))
           {
               provider = p;
               break;
           }
       }
       if (provider == null)
       {
           return null;
       }
       // The communicator is built with the matched entry's own settings, not those of the first
       // provider.
       return provider.createCommunicator(props);
    }
}
