package com.inet.authentication.base;

import com.inet.authentication.LoginProcessor;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's login: the one admin account of the settings file logs in with HTTP Basic
 * (user and password) or a Bearer token, the plain accounts of the settings file with HTTP Basic; every other caller
 * is the Guest account.
 */
public class LoginManager {

    private static final String BASIC = "basic";

    private static final String TOKEN = "token";

    private static UserAccount admin;

    private static String basicCredentials;

    private static String token;

    /** The plain accounts by their Basic credentials */
    private static final Map<String, UserAccount> USERS = new ConcurrentHashMap<>();

    /**
     * Sets the admin account and its credentials and forgets the plain accounts; called by the host at its start.
     * @param account the admin account
     * @param user the login name
     * @param password the password
     * @param bearerToken the token, null for none
     */
    public static void setAdmin( UserAccount account, String user, String password, String bearerToken ) {
        admin = account;
        basicCredentials = basic( user, password );
        token = bearerToken;
        USERS.clear();
    }

    /**
     * Adds a plain account that logs in with HTTP Basic; called by the host at its start.
     * @param account the account
     * @param user the login name
     * @param password the password
     */
    public static void addUser( UserAccount account, String user, String password ) {
        USERS.put( basic( user, password ), account );
    }

    private static String basic( String user, String password ) {
        return "Basic " + Base64.getEncoder().encodeToString( (user + ":" + password).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Logs in the caller of the request: the admin or a plain account for matching credentials, else the Guest.
     * @param request the request
     * @param response the response
     */
    public static void initHttpRequest( HttpServletRequest request, HttpServletResponse response ) {
        String authorization = request.getHeader( "Authorization" );
        String source = null;
        UserAccount account = admin;
        if( authorization != null && authorization.equals( basicCredentials ) ) {
            source = BASIC;
        } else if( authorization != null && token != null && authorization.equals( "Bearer " + token ) ) {
            source = TOKEN;
        } else if( authorization != null && USERS.containsKey( authorization ) ) {
            source = BASIC;
            account = USERS.get( authorization );
        }
        if( source != null ) {
            LoginProcessor.setCurrent( new LoginProcessor( source, account ) );
            UserManager.getInstance().setCurrentUserAccount( account );
        } else if( UserManager.getInstance().getCurrentUserAccount() == null ) {
            UserManager.getInstance().setCurrentUserAccount( UserManager.GUEST );
        }
    }

    /**
     * Makes sure that a user is logged in: tries the credentials of the request, else answers 401.
     * @param request the request
     * @param response the response
     * @return true if a user is logged in
     */
    public static boolean forceLogin( HttpServletRequest request, HttpServletResponse response ) {
        if( UserManager.getInstance().getCurrentUserAccountID() == null ) {
            initHttpRequest( request, response );
        }
        if( UserManager.getInstance().getCurrentUserAccountID() != null ) {
            return true;
        }
        try {
            response.setHeader( "WWW-Authenticate", "Basic realm=\"host\"" );
            response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
        } catch( IOException e ) {
            LoginProcessor.LOGGER.debug( e );
        }
        return false;
    }

    /**
     * @param request the request
     * @return true for a request of a program, false for a browser that wants a page
     */
    public static boolean isApplicationRequest( HttpServletRequest request ) {
        String accept = request.getHeader( "Accept" );
        return accept == null || !accept.contains( "text/html" );
    }

    /**
     * @param loginSource the source of a login
     * @return true if the login came from a token
     */
    public static boolean isTokenLoginSource( String loginSource ) {
        return TOKEN.equals( loginSource );
    }
}
