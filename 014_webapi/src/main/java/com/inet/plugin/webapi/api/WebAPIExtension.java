package com.inet.plugin.webapi.api;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.permissions.Permission;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.plugin.webapi.server.ApiServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An extension of this type is required to register handlers for WEBAPI calls
 */
@InternalApi
public abstract class WebAPIExtension extends RequestHandlerBase<Void, Void> implements NamedExtension
{
    /**
     * The the required permission to access the APIExtension
     *
     * @param apiRequest the servlet request
     * @param path the full path tokens to this WebAPIExtension, e.g. for the HelpCaseAPI extension this could be [/api/, commons, help, cases....]
     * @return the SystemPermission required to access this extension
     */
    public abstract @Nullable Permission getRequiredPermission(@Nullable HttpServletRequest apiRequest, @Nullable List<String> path);
    
    /**
     * Returns the icon URL for the custom WebAPI extension.
     * This method can be overridden by subclasses to provide a specific icon URL.
     * By default, it returns null.
     *
     * @return The icon URL, or null if no icon might be found.
     */
    public URL getIconURL() {
        // Null means the extension supplies no icon of its own.
        return null; // Default implementation
    }

    /**
     * The display name of your WebAPIExtension
     *
     * @return the display name for the extension API
     */
    public abstract String extensionDisplayName();

    /**
     * A short description of your WebAPIExtension
     *
     * @return a short description of this extension
     */
    public abstract String extensionDescription();

    /**
     * An extension only roots its handler tree and is never called as a handler itself. Calling
     * this always throws.
     */
    @Override
    public Void handle( @Nonnull HttpServletRequest apiRequest, @Nonnull HttpServletResponse apiResponse,
                        @Nullable final Void object, @Nonnull List<String> path,
                        final boolean previewModeEnabled ) throws IOException
    {
        throw new IllegalArgumentException("This method must not be called.");
    }

    
    /**
     * Get the current WebAPI access provider.
     * If none is available on this extension, return the default WebAPIAccessProvider (provided by this plugin) that provides the default functionality
     * e.g. by checking the user access to the available RequestHandlers
     *
     * @param req servlet request
     * @param pathTokens the path tokens to this WebAPIExtension, e.g. for the HelpCaseAPI extension this could be [api, commons, help, tickets]
     * @return a WebAPIAccessProvider to manage the access on this WebAPIExtension or the RequestHandlers that stem from it
     */
    public @Nonnull WebAPIAccessProvider getWebAPIAccessProvider( @Nonnull HttpServletRequest req,
                                                                  List<String> pathTokens )
    {
        // Every extension shares this one default provider unless it overrides the method.
        return ApiServlet.defaultAccessProvider;
    }

    /**
     * Get the core servlet path spac
     *
     * @return the core servlet path without a trailing slash
     */
    public static String getCoreServletPathSpac()
    {
        // Has no trailing slash, so callers append "/" plus their own path steps.
        return "/api";
    }

    /**
     * Shares the plugin's message bundle, so extensions can use the same keys.
     */
    public static I18nMessages getI18nMessages() {
        return WebAPICoreServerPlugin.MSG;
    }
}
