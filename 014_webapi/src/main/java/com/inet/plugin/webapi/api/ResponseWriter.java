package com.inet.plugin.webapi.api;

import com.inet.annotations.InternalApi;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonWriterFilter;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Helper class for writing certain responses.
 *
 */
@InternalApi
public class ResponseWriter
{

    /**
     * Returns a 404 response.
     *
     * @param response The servlet response from servlet service.
     */
    public static void notFound( HttpServletResponse response )
    {
        // Sets only the status and headers, and writes no body.
        response.setStatus( HttpServletResponse.SC_NOT_FOUND );
        response.setContentType( "application/json" );
        response.setCharacterEncoding( StandardCharsets.UTF_8.name() );
    }

    /**
     * Returns a 404 response and throws a {@link ClientMessageException} with message {@code response.notFound}.
     *
     * @param response The servlet response.
     * @param notfoundPath the path that is not found.
     */
    public static void notFound( HttpServletResponse response, String notfoundPath )
    {
        notFound( response );
        // The first message argument is 0 for a null or empty path and 1 otherwise, so the message
        // can pick a variant. The status is set before the throw, so it is in place when the
        // exception is handled.
        throw new ClientMessageException( WebAPICoreServerPlugin.MSG.getMsg( "response.notFound", new Object[] { StringFunctions.isEmpty( notfoundPath ) ? 0 : 1, notfoundPath } ) );
    }

    /**
     * Returns a 403 response without throwing an exception.
     *
     * @param response The servlet response from servlet service.
     */
    public static void forbidden( HttpServletResponse response )
    {
        response.setStatus( HttpServletResponse.SC_FORBIDDEN );
        response.setContentType( "application/json" );
        response.setCharacterEncoding( StandardCharsets.UTF_8.name() );
    }

    /**
     * Returns a 403 response. This method throws an {@link AccessDeniedException}. This methods will not return.
     *
     * @param response The servlet response from servlet service.
     * @param requiredPermission The required permission.
     */
    public static void forbidden( HttpServletResponse response, @Nonnull Permission requiredPermission )
    {
        forbidden( response );
        // Always throws, so code after a call is never reached.
        throw new AccessDeniedException( requiredPermission );
    }

    /**
     * Writes HTML content with response code 200 to the client.
     *
     * @param response the servlet response from servlet service.
     * @param html the HTML response as String.
     * @throws IOException if output stream throws exception.
     */
    public static void html( HttpServletResponse response, String html ) throws IOException
    {
        // Status and headers must be set before writing to the output stream. Once the response is
        // committed, the servlet container ignores them.
        response.setStatus( HttpServletResponse.SC_OK );
        response.setContentType( "text/html; charset=utf-8" );
        response.setCharacterEncoding( StandardCharsets.UTF_8.name() );
        response.getOutputStream().write( html.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Returns a simple JSON objects with response code 200 to the client.
     * @param response The servlet response.
     * @param jsonObject The object containing the json response.
     * @throws IOException if output stream throws exception.
     */
    public static void json( HttpServletResponse response, Object jsonObject ) throws IOException
    {
        json( response, jsonObject, HttpServletResponse.SC_OK );
    }

    /**
     * Returns a simple JSON with given content to the client.
     * @param response The servlet response.
     * @param jsonObject The object containing the json response.
     * @param code The HTTP status code; only set if greater than 0.
     * @throws IOException if output stream throws exception.
     */
    public static void json( HttpServletResponse response, Object jsonObject, int code ) throws IOException
    {
        // A code of 0 or below keeps whatever status the response already has.
        if( code > 0 )
        {
            response.setStatus( code );
        }
        response.setContentType( "application/json" );
        response.setCharacterEncoding( StandardCharsets.UTF_8.name() );
        String json = new Json().toJson( jsonObject );
        response.getOutputStream().write( json.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Write the given object as JSON through a filter that decides which fields are written and how
     *
     * @param response the response to write to
     * @param jsonObject the object to write
     * @param code the HTTP status, 0 or below keeps the current status
     * @param filter the filter for the fields
     * @throws IOException if writing fails
     */
    public static void json( HttpServletResponse response, Object jsonObject, int code, JsonWriterFilter filter ) throws IOException
    {
        if( code > 0 )
        {
            response.setStatus( code );
        }
        response.setContentType( "application/json" );
        response.setCharacterEncoding( StandardCharsets.UTF_8.name() );
        StringBuilder json = new StringBuilder();
        new Json().toJson( jsonObject, json, filter );
        response.getOutputStream().write( json.toString().getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Returns a simple 200 response to the client. This can also be used if the response body should be empty and not
     * 'null' or '{}'.
     *
     * @param response The servlet response.
     */
    public static void ok( HttpServletResponse response )
    {
        response.setStatus( HttpServletResponse.SC_OK );
        response.setContentType( "application/json" );
        response.setCharacterEncoding( StandardCharsets.UTF_8.name() );
    }

    /**
     * Returns a simple 503 response to the client.
     *
     * @param response the servlet response.
     */
    public static void unavailable( HttpServletResponse response )
    {
        // Unlike the other helpers, this sets no content type or encoding, and writes no body.
        response.setStatus( HttpServletResponse.SC_SERVICE_UNAVAILABLE );
    }
}
