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
 * Servicemethods to get the Helppages for the WebAPI-Language
 *
 */
public class APIHelpPageHandler extends ServiceMethod<APIHelpPageRequest, APIHelpPageResponse> {

  /**
   * get the {@link APIHelpPageResponse} for a given path of an handler
   *
   * @param request  containing the method call
   * @param response containing the method call
   * @param input    containing the object with the path information
   * @return apiHelpPageResponse the rendered help page
   * @throws IOException if the requested resource does not exist
   */
  public APIHelpPageResponse getHelpPage(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, APIHelpPageRequest input) throws IOException {
    String path;
    // Only one leading slash is removed. For example, "/users/list" becomes "users/list" and "//x"
    // becomes "/x".
    if (input.getPath().startsWith("/")) {
      path = input.getPath().substring(1);
    } else {
      path = input.getPath();
    }
    // The wrapper changes only the path info, so the help rendering sees the requested path as if
    // it had been called directly. All other request data are passed through unchanged.
    String helpContent = WebApiServlet.renderHelpContent(new HttpServletRequestWrapper(request) {
      @Override
      public String getPathInfo() {
        return path;
      }
    }, response, true);
    return new APIHelpPageResponse(helpContent);
  }

  /**
   * Get the name of the Servicemethod
   *
   * @return the full qualified name
   */
  @Override
  public String getMethodName() {
    return "webapicore.helppage";
  }

  /**
   * Get the methodtype of the Servicemethod
   *
   * @return the methodtype (e.g. Deffered method, callback, ...)
   */
  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * method is calling the right builder for the response of the Servicemethod
   * @param request  containing the method call
   * @param response containing the method call
   * @param input    The {@link APIHelpPageRequest} containing the path information for the handler help page
   * @return result depending which method is calling
   * @throws IOException If request can't be read
   */
  @Override
  public APIHelpPageResponse invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, APIHelpPageRequest input) throws IOException {
    return getHelpPage(request, response, input);
  }
}
