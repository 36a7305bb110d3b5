/*
 * Builds the list of annotation-based API contexts for the UI from ApiEndpointRegistry. Each
 * context name becomes a WebAPIContextInfo with the path /api/<name> and a display name taken from
 * the plugin that owns the context. The result is sorted by context name.
 */
package com.inet.plugin.webapi.api;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.server.annotation.ApiEndpointRegistry;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Provides the API endpoint contexts known below {@code /api/} for UI use.
 */
@InternalApi
public final class WebAPIContexts
{
    /**
     * Static helpers only, so there are no instances.
     */
    private WebAPIContexts()
    {
    }

    /**
     * Returns all contexts of registered API endpoint annotations.
     *
     * @return the available API context paths, sorted by context name.
     */
    @Nonnull
    public static List<WebAPIContextInfo> getAnnotationContexts()
    {
        ApiEndpointRegistry registry = ApiEndpointRegistry.getInstance();
        // Example: the context core yields the path "/api" + "/" + "core" = /api/core.
        return registry.getContexts().stream()
                .map( context -> new WebAPIContextInfo( context, WebAPIExtension.getCoreServletPathSpac() + "/" + context,
                        getContextDisplayName( context, registry ) ) )
                .sorted( Comparator.comparing( WebAPIContextInfo::getName ) )
                .toList();
    }

    /**
     * Falls back to "/" plus the context name in three cases: no plugin id is mapped to the
     * context, the plugin description is missing, or its display name is null or blank. The
     * display name uses the thread's client locale.
     */
    private static @Nonnull String getContextDisplayName( @Nonnull String contextName, @Nonnull ApiEndpointRegistry registry )
    {
        String defaultName = '/' + contextName;
        String pluginId = registry.pluginIdForContext( contextName );
        if( pluginId == null )
        {
            return defaultName;
        }
        ServerPluginDescription pluginDescription = ServerPluginManager.getInstance().getPluginDescription( pluginId );
        if( pluginDescription == null )
        {
            return defaultName;
        }
        String displayName = pluginDescription.getDisplayName( "id", ClientLocale.getThreadLocale() );
        return displayName != null && !displayName.isBlank() ? displayName : defaultName;
    }
}
