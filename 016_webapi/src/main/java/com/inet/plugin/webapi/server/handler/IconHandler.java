package com.inet.plugin.webapi.server.handler;

import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.server.WebApiServlet2;
import com.inet.plugin.webapi.server.annotation.ApiEndpointRegistry;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Handler for loading icons. If there is no extension parameter or no icon is found, the default icon is loaded.
 */
public class IconHandler extends ServiceMethod<Void, Void> {

  /**
   * The default icon if no plugin icon is found
   */
  private static final URL defaultIcon = WebAPICoreServerPlugin.class.getResource("client/web_api_48.png");

  /**
   * Loads the content icon for the requested plugin. If an extension parameter is present, it will load the icon of that
   * extension, or else the icon of the plugin that owns the context. If no icon is found, the default icon will be served.
   * 
   * @param request the request
   * @param response the response
   * @param outOfTools void
   * @return null
   * @throws IOException if the request cannot be handled
   */
  public Void serveIcon( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void outOfTools )
    throws IOException {
    // Lookup order: the accessible extension's own icon, then the icon of the plugin owning a
    // context of that name, then the default icon.
    URL iconUrl = null;
    String extension = request.getParameter( "extension" );
    // A missing or empty parameter goes straight to the default icon.
    if( extension != null && !extension.isEmpty() ) {
      // Only extensions accessible to this request are searched; if several share the name, the
      // first one wins.
      Optional<WebAPIExtension> optional = WebApiServlet2.getInstance()
                                                         .getAccessibleExtensions( request, response )
                                                         .stream()
                                                         .filter( e -> e.getExtensionName().equals( extension ) )
                                                         .findFirst();
      if( optional.isPresent() ) {
        WebAPIExtension webAPIExtension = optional.get();
        iconUrl = webAPIExtension.getIconURL();
      }
      if( iconUrl == null ) {
        // Also reached when the extension is found but has no icon, or is not accessible to this
        // request.
        String pluginId = ApiEndpointRegistry.getInstance().pluginIdForContext( extension );
        ServerPluginDescription description =
            pluginId == null ? null : ServerPluginManager.getInstance().getPluginDescription( pluginId );
        if( description != null ) {
          iconUrl = description.getIcon();
        }
      }
    }
    try {
      // The icon is written directly to the response. An IOException is only logged, so the method
      // returns normally and part of the response may already have been written.
      AngularContentService.serveStaticContent( request, response, iconUrl != null ? iconUrl : defaultIcon, null, "", false );
    } catch( IOException e ) {
      WebAPICoreServerPlugin.LOGGER.error( e );
    }
    // Always null, because the content has already been written to the response.
    return null;
  }

  @Override
  public String getMethodName() {
    return "webapicore.icon";
  }

  @Override
  public short getMethodType() {
    return 2;
  }

  @Override
  public Void invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void outOfTools )
    throws IOException {
    return serveIcon( request, response, outOfTools );
  }
}
