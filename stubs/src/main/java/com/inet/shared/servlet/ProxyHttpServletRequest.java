package com.inet.shared.servlet;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Stand-in for the host's view of a request behind a proxy: this host runs without a proxy, so the
 * values come from the request itself.
 */
public class ProxyHttpServletRequest {

    /**
     * @param request the current request
     * @return the port the client called
     */
    public static Integer getHttpServerPort( HttpServletRequest request ) {
        return request.getServerPort();
    }

    /**
     * @param request the current request
     * @return the context path the client called
     */
    public static String getContextPath( HttpServletRequest request ) {
        return request.getContextPath();
    }
}
