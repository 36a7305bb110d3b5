package com.inet.plugin.webapi.api;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.permissions.Permission;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.plugin.webapi.server.WebApiServlet2;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An extension of the Web API that adds requests in a certain context, for example /upload/someid.
 * @see RequestHandlerBase
 */
@InternalApi
public abstract class WebAPIExtension extends RequestHandlerBase<Void, Void> implements NamedExtension
{

    /**
     * Returns the required permission to handle a request. Returns {@code null} if no permission is required.
     * @param request the request
     * @param pathTokens the path token after the extension context.
     * @return the required permission to handle this request. If {@code null}, no permission is required.
     */
    @Nullable
    public abstract Permission getRequiredPermission( @Nullable HttpServletRequest request, @Nullable List<String> pathTokens );


    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIconURL()
    {
        // No icon by default; subclasses override this to show one in the UI.
        return null; // return an icon url to display the icon in the UI
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract String extensionDisplayName();

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract String extensionDescription();

    /**
     * {@inheritDoc}
     */
    @Override
    public Void handle( @Nonnull HttpServletRequest request,
                          @Nonnull HttpServletResponse response,
                          @Nullable Void inputObject,
                          @Nonnull List<String> pathTokens,
                          boolean previewModeEnabled
                          )
            throws IOException
    {
        // Extensions are not dispatched through this method; any call fails at once with an
        // IllegalArgumentException.
        throw new IllegalArgumentException( "This method must not be called." );
    }

    /**
     * Returns the access provider for this request.
     *
     * @param request the request
     * @param pathTokens the path token after the extension context.
     * @return the access provider, never null.
     */
    public @Nonnull WebAPIAccessProvider getWebAPIAccessProvider( @Nonnull HttpServletRequest request, List<String> pathTokens )
    {
        // The shared default provider of WebApiServlet2; subclasses may return their own per
        // request.
        return WebApiServlet2.defaultAccessProvider;
    }

    /**
     * This provides the servlet path above the context, for example /api for /api/foobar
     * @return the servlet path space  
     */
    public static String getCoreServletPathSpac()
    {
        // Fixed prefix for all contexts; getAnnotationContexts builds paths such as /api/core from
        // it.
        return "/api";
    }

    /**
     * @return The I18n messages for WebAPI
     */
    public static I18nMessages getI18nMessages()
    {
        // The same message bundle as WebAPICoreServerPlugin.MSG.
        return WebAPICoreServerPlugin.MSG;
    }
}
