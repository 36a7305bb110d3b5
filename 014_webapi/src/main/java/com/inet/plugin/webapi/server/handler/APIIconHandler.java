package com.inet.plugin.webapi.server.handler;

import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.server.ApiServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Servicemethod to serve the icon of a {@link WebAPIExtension}
 *
 */
public class APIIconHandler extends ServiceMethod<Void, Void> {

  /**
   * Resolved relative to the package of WebAPICoreServerPlugin. It is used whenever no extension
   * icon is found.
   */
  private static final URL defaultIcon = WebAPICoreServerPlugin.class.getResource("client/web_api_48.png");

  /**
   * Serves an icon for an extension
   * @param request : containing the name of the {@link WebAPIExtension} in the parameter "extension"
   * @param response : Containing the response
   * @param ignore : Nothing in here is used
   * @return Nothing useful, use streaming to return the icon
   * @throws IOException if the resource can't be read
   */
  public Void serveIcon(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void ignore) throws IOException {
    URL url = null;
    String extension = request.getParameter("extension");
    // A missing or empty parameter falls through to the default icon.
    if (extension != null && !extension.isEmpty()) {
      // Only extensions the caller can access are searched, and the first exact name match wins.
      // An unknown or inaccessible name gets the default icon.
      Optional<WebAPIExtension> extensionOptional = ApiServlet.getInstance()
              .getAccessibleExtensions(request, response).stream().filter(ext -> ext.getExtensionName().equals(extension)).findFirst();
      if (extensionOptional.isPresent()) {
        // An extension without an icon URL also falls back to the default icon.
        url = extensionOptional.get().getIconURL();
      }
    }
    try {
      AngularContentService.serveStaticContent(request, response, url != null ? url : defaultIcon, null, "", false);
    } catch (IOException e) {
      WebAPICoreServerPlugin.LOGGER.error(e);
    }
    // The icon is streamed into the response, so there is no return value.
    return null;
  }

  /**
   * the name of the method
   * @return String containing the url of the method
   */
  @Override
  public String getMethodName() {
    return "webapicore.icon";
  }

  /**
   * Get the methodtype of the Servicemethod
   *
   * @return the methodtype (e.g. Deffered method, callback, ...)
   */
  @Override
  public short getMethodType() {
    return 2;
  }

  /**
   * method is calling the right builder for the response of the Servicemethod
   * @param request  containing the method call
   * @param response containing the method call
   * @param input    containing the input object
   * @return result depending which method is calling
   * @throws IOException If request can't be read
   */
  @Override
  public Void invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void input) throws IOException {
    return serveIcon(request, response, input);
  }
}
