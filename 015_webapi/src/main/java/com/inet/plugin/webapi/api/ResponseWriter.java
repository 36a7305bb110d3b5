package com.inet.plugin.webapi.api;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AccessForbiddenException;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletResponse;

/**
 * Helper to write common Web API responses
 */
@InternalApi
public class ResponseWriter
{

    /**
     * Set the response to status 404 with a JSON content type
     * @param response the response
     */
    public static void notFound(HttpServletResponse response)
    {
        // Sets no body; the caller writes any content.
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
    }

    /**
     * Set the response to status 404 and throw a client message
     * @param response the response
     * @param messageComponent the name of the item that was not found, may be empty
     */
    public static void notFound(HttpServletResponse response, String messageComponent)
    {
        // The status is set before the throw because this method never returns normally. Example:
        // "" gives the arguments {0, ""}, "user" gives {1, "user"}.
        notFound(response);
        // the first argument selects the message variant with or without the component
        throw new ClientMessageException(WebAPICoreServerPlugin.MSG.getMsg("response.notFound",
                                                                           new Object[]{ StringFunctions.isEmpty(messageComponent) ? 0 : 1, messageComponent }));
    }

    /**
     * Set the response to status 403 with a JSON content type
     * @param response the response
     */
    public static void forbidden(HttpServletResponse response)
    {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
    }

    /**
     * Set the response to status 403 and throw an access denied exception
     * @param response the response
     * @param requiredPermission the missing permission
     */
    public static void forbidden(HttpServletResponse response, @Nonnull Permission requiredPermission)
    {
        // Status first, because the throw ends the method; callers never continue after this call.
        forbidden(response);
        throw new AccessDeniedException(requiredPermission);
    }

    /**
     * Set the response to status 403 and throw an access forbidden exception
     * @param response the response
     * @param message the message
     */
    public static void forbidden(HttpServletResponse response, @Nonnull String message)
    {
        // Status first, because the throw ends the method; callers never continue after this call.
        forbidden(response);
        throw new AccessForbiddenException(message);
    }

    /**
     * Write HTML content with status 200
     * @param response the response
     * @param html the HTML content
     * @throws IOException if writing fails
     */
    public static void html(HttpServletResponse response, String html) throws IOException
    {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/html; charset=utf-8");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // html must not be null; it is written as UTF-8 bytes to match the declared charset.
        response.getOutputStream().write(html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Write the input as JSON with status 200
     * @param response the response
     * @param input the object to serialize
     * @throws IOException if writing fails
     */
    public static void json(HttpServletResponse response, Object input) throws IOException
    {
        json(response, input, HttpServletResponse.SC_OK);
    }

    /**
     * Write the input as JSON
     * @param response the response
     * @param input the object to serialize
     * @param status the status to set, ignored if not positive
     * @throws IOException if writing fails
     */
    public static void json(HttpServletResponse response, Object input, int status) throws IOException
    {
        // A status of 0 or less keeps whatever status was set before, e.g. json(response, x, 0)
        // keeps an earlier 404.
        if (status > 0)
        {
            response.setStatus(status);
        }
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // The whole result is serialized before anything is written, so a serialization failure
        // leaves the output stream untouched.
        String s = new Json().toJson(input);
        response.getOutputStream().write(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Set the response to status 200 with a JSON content type
     * @param response the response
     */
    public static void ok(HttpServletResponse response)
    {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
    }

    /**
     * Set the response to status 503
     * @param response the response
     */
    public static void unavailable(HttpServletResponse response)
    {
        // Only the status is set, with no content type or body.
        response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    }

}
