package com.inet.http;

import java.io.IOException;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/** Stand-in for the host server (not part of the plug-ins): a servlet that a plug-in registers; the host serves it below its path spec. */
public interface PluginServlet {

    String getPathSpec();

    default void init( ServletConfig config ) throws ServletException {
    }

    default void destroy() {
    }

    void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException;
}
