package com.inet.http.error;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Stand-in for the host's error page extension point: when a servlet fails, the host asks every
 * registered provider for its priority and lets the one with the highest priority write the error.
 */
public interface ServletErrorHandlerProvider {

    /**
     * @param request the failed request
     * @param response its response
     * @param throwable the failure
     * @return the priority of this provider for the error, the highest wins
     */
    int priority( HttpServletRequest request, HttpServletResponse response, Throwable throwable );

    /**
     * Writes the error answer.
     * @param request the failed request
     * @param response its response
     * @param throwable the failure
     */
    void sendErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable throwable );
}
