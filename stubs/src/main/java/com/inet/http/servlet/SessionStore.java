package com.inet.http.servlet;

import jakarta.servlet.http.HttpServletRequest;

/** Stand-in for the host server (not part of the plug-ins): the request of the current thread and the server's root URL. */
public class SessionStore {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private static volatile String rootUrl;

    /** Host part: sets the root URL ending with '/'. */
    public static void setRootURL( String url ) {
        rootUrl = url;
    }

    public static String getRootURL() {
        return rootUrl;
    }

    /** Host part: sets the request of the current thread; null when it ends. */
    public static void setHttpServletRequest( HttpServletRequest request ) {
        if( request == null ) {
            REQUEST.remove();
        } else {
            REQUEST.set( request );
        }
    }

    public static HttpServletRequest getHttpServletRequest() {
        return REQUEST.get();
    }
}
