package com.inet.plugin.webapi.server.handler;

import com.inet.plugin.webapi.server.WebApiServlet;
import com.inet.plugin.webapi.server.data.APIHelpPageRequest;
import com.inet.plugin.webapi.server.data.APIHelpPageResponse;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Renders a requested help page
 */
public class HelpPageHandler extends ServiceMethod<APIHelpPageRequest, APIHelpPageResponse> {

  /**
   * Renders the help page for the requested path
   * 
   * @param request the request
   * @param response the response
   * @param outOfTools request (key) to get the page
   * @return the rendered help page
   * @throws IOException if the request cannot be handled
   */
  public APIHelpPageResponse serveHelpPage( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                            APIHelpPageRequest outOfTools ) throws IOException {
    // Only one leading slash is removed: "/a/b" becomes "a/b", and "//a" becomes "/a". outOfTools
    // must not be null.
    String path = outOfTools.getPath().startsWith( "/" ) ? outOfTools.getPath().substring( 1 ) : outOfTools.getPath();
    // The wrapper overrides only getPathInfo, so the renderer sees the requested path while every
    // other value comes from the real request.
    String html = WebApiServlet.renderHelpContent(new HttpServletRequestWrapper(request){

      @Override
      public String getPathInfo()
      {
        return path;
      }
    }, response, true );
    return new APIHelpPageResponse( html );
  }

  @Override
  public String getMethodName() {
    return "webapicore.helppage";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public APIHelpPageResponse invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                     APIHelpPageRequest outOfTools ) throws IOException {
    return serveHelpPage( request, response, outOfTools );
  }
}
