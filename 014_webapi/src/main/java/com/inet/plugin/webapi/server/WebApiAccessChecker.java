/*
 * Decides whether a Web API request may go ahead. isWebApiAccessGranted first routes the request
 * through ApiServlet against a response that discards output, to learn whether the addressed
 * extension or handler allows use without authentication; if so, the request keeps a marker
 * attribute holding this checker's private token. Otherwise a login is forced and the general Web
 * API permission is checked. isAccessToExtensionGranted later lets a request without the needed
 * permissions through only when that marker still holds this instance's token, so the public check
 * must run earlier on the same request.
 */
package com.inet.plugin.webapi.server;

import com.inet.authentication.base.LoginManager;
import com.inet.error.BaseErrorCode;
import com.inet.http.servlet.NopHttpServletResponse;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIAccessProvider;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Controlls access to api functions depending on user permissions.
 * 
 */
public class WebApiAccessChecker implements WebAPIAccessProvider
{

  private final String publicAccessAttribute = "checkForPublicAccess";

  /**
   * Plain Object, so equals is identity: only this exact instance satisfies the marker check, not
   * merely any value stored under the attribute name.
   */
  private final Object publicAccessToken = new Object();

  @Override
  public boolean isWebApiAccessGranted( HttpServletRequest request, HttpServletResponse response )
  {
    if (isPublicAccessAllowed(request)) {
      return true;
    }
    if (UserManager.getInstance().getCurrentUserAccountID() == null) {
      if (!LoginManager.forceLogin(request, response)) {
        return false;
      }
      // forceLogin reported success but still no user, so this path writes 403 and throws instead
      // of returning false.
      if (UserManager.getInstance().getCurrentUserAccountID() == null) {
        WebAPICoreServerPlugin.LOGGER.debug("There is no user authenticated for this request.");
        ResponseWriter.forbidden(response);
        throw new AccessDeniedException(BaseErrorCode.UserLoginRequired,
                                        "A user could not be authenticated for this request.");
      }
    }
    if (!SystemPermissionChecker.checkAccess(WebAPICoreServerPlugin.PERMISSION_WEBAPI)) {
      WebAPICoreServerPlugin.LOGGER.debug("Web API access denied for user with ID: "
                                          + UserManager.getInstance().getCurrentUserAccountID());
      ResponseWriter.forbidden(response, WebAPICoreServerPlugin.PERMISSION_WEBAPI);
      return false;
    }
    return true;
  }

  private boolean isPublicAccessAllowed( HttpServletRequest request )
  {
    ApiServlet apiServlet = ApiServlet.getInstance();
    // Mutable holder because the dispatch lambdas cannot assign a local; whichever callback runs
    // last decides the result.
    AtomicBoolean allowed = new AtomicBoolean(false);

    try {
      request.setAttribute(publicAccessAttribute, publicAccessToken);

      // The no-op response keeps this routing probe from writing anything to the real response.
      apiServlet.dispatch(request, new NopHttpServletResponse(), false, () -> {}, extension -> {
        allowed.set(extension.isAllowedWithoutAuthentication());
        return Boolean.TRUE;
      }, (h, p, t, s) -> {
        allowed.set(h.isAllowedWithoutAuthentication());
      }, false);
    } catch (Throwable t) {
      // something went wrong - this should be no public option
    }
    // Drop the marker when access is not public so isAccessToExtensionGranted does not skip
    // permission checks.
    if (!allowed.get()) {
      request.removeAttribute(publicAccessAttribute);
    }
    return allowed.get();
  }

  @Override
  public boolean isAccessToExtensionGranted( WebAPIExtension apiExtension, HttpServletRequest request,
                                             HttpServletResponse response, List<String> pathTokens )
  {
    Permission permission = apiExtension.getRequiredPermission(request, pathTokens);
    // A null permission grants access without any check.
    if (permission != null) {
      if (!SystemPermissionChecker.checkAccess(WebAPICoreServerPlugin.PERMISSION_WEBAPI)
          || !SystemPermissionChecker.checkAccess(permission)) {
        // Missing permissions are forgiven only for requests marked public by
        // isPublicAccessAllowed; a null request is denied.
        if (request == null || !publicAccessToken.equals(request.getAttribute(publicAccessAttribute))) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  @Nonnull
  public String getExtensionName()
  {
    return WebApiAccessChecker.class.getName();
  }
}
