package com.inet.plugin.webapi.server;

import com.inet.authentication.base.LoginManager;
import com.inet.error.BaseErrorCode;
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

import javax.annotation.Nonnull;

/**
 * Access gate for the WebAPI endpoints.
 *
 * <p>Each request is checked against two requirements:
 * <ul>
 *   <li>Authentication: public access if the core servlet
 *       {@linkplain WebApiServlet2#isAllowedWithoutAuthentication allows} the request without authentication (marked
 *       in {@linkplain #markPublicAccess the request attribute}), otherwise a user must be logged in
 *       ({@link LoginManager#forceLogin}).</li>
 *   <li>Authorization: the WebAPI access requires the {@linkplain WebAPICoreServerPlugin#PERMISSION_WEBAPI general
 *       permission}. Access to an extension is granted if it does not
 *       {@linkplain WebAPIExtension#getRequiredPermission require} a specific permission, if the user has both the
 *       general and the specific permission, or if the request was marked for public access.</li>
 * </ul>
 */
public class WebApiAccessGate implements WebAPIAccessProvider {

    /**
     * A request counts as public only if this attribute holds this instance's marker.
     * Object.equals compares identity, so a marker set by another gate instance or any other value
     * does not grant public access.
     */
    private final String publicAccessAttribute = "checkForPublicAccess";
    private final Object publicAccessMarker = new Object();

    @Override
    public boolean isWebApiAccessGranted( HttpServletRequest req, HttpServletResponse res ) {
        // Public requests return before the login and the general permission check, so they need
        // neither a user nor PERMISSION_WEBAPI.
        if( markPublicAccess( req ) ) {
            return true;
        }
        if( UserManager.getInstance().getCurrentUserAccountID() == null ) {
            // A false result from forceLogin denies access without this method writing a forbidden
            // response.
            if( !LoginManager.forceLogin( req, res ) ) {
                return false;
            }
            // forceLogin can return true and still leave no current user. That case writes a
            // forbidden response and throws instead of returning false.
            if( UserManager.getInstance().getCurrentUserAccountID() == null ) {
                WebAPICoreServerPlugin.LOGGER.debug( "There is no user authenticated for this request." );
                ResponseWriter.forbidden( res );
                throw new AccessDeniedException( BaseErrorCode.UserLoginRequired, "A user could not be authenticated for this request." );
            }
        }

        if( !SystemPermissionChecker.checkAccess( WebAPICoreServerPlugin.PERMISSION_WEBAPI ) ) {
            WebAPICoreServerPlugin.LOGGER.debug( "Web API access denied - user lacks permission: " + WebAPICoreServerPlugin.PERMISSION_WEBAPI );
            ResponseWriter.forbidden( res, WebAPICoreServerPlugin.PERMISSION_WEBAPI );
            return false;
        }
        return true;
    }

    /**
     * Check if the given request is allowed without authentication. If it is, mark the request with the public access
     * attribute and return {@code true}. Otherwise remove the marker and return {@code false}.
     */
    private boolean markPublicAccess( HttpServletRequest req ) {
        WebApiServlet2 coreServlet = WebApiServlet2.getInstance();
        if( coreServlet.isAllowedWithoutAuthentication( req ) ) {
            req.setAttribute( publicAccessAttribute, publicAccessMarker );
            return true;
        } else {
            // Removing the attribute means a marker left by an earlier check on the same request
            // no longer grants extension access.
            req.removeAttribute( publicAccessAttribute );
            return false;
        }
    }

    @Override
    public boolean isAccessToExtensionGranted( WebAPIExtension apiExtension, HttpServletRequest req, HttpServletResponse res,
                                               List<String> pathTokens ) {
        // Access is granted if any one of three holds. Example: the extension requires X, the user
        // has the general permission but not X, and the request is not public: denied. If X is
        // null, access is granted even without the general permission.
        Permission requiredPermission = apiExtension.getRequiredPermission( req, pathTokens );
        boolean generalWebApiAccess = SystemPermissionChecker.checkAccess( WebAPICoreServerPlugin.PERMISSION_WEBAPI );
        boolean specificAccess = requiredPermission == null || SystemPermissionChecker.checkAccess( requiredPermission );
        // A null request never counts as public.
        boolean publicAccess = req != null && publicAccessMarker.equals( req.getAttribute( publicAccessAttribute ) );
        return requiredPermission == null || ( generalWebApiAccess && specificAccess ) || publicAccess;
    }

    @Override
    public @Nonnull String getExtensionName() {
        return WebApiAccessGate.class.getName();
    }
}
