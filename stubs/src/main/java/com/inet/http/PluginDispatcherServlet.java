package com.inet.http;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Stand-in for the host's dispatcher of plugin servlets: a forward to another host page answers with
 * a redirect to it.
 */
public class PluginDispatcherServlet {

    /**
     * @param path the host page to show
     * @param request the current request
     * @param response the current response
     * @throws IOException if the answer fails
     */
    public static void forward( String path, HttpServletRequest request, HttpServletResponse response ) throws IOException {
        response.sendRedirect( request.getContextPath() + path );
    }
}
