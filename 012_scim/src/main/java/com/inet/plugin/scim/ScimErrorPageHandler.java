/*
 * Renders errors of SCIM client requests as SCIM JSON error bodies. priority claims an error only
 * when the request looks like SCIM and comes from an application. sendErrorPage then picks an HTTP
 * status if none was set and writes an ErrorResponse as UTF-8 JSON.
 */
package com.inet.plugin.scim;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.error.ErrorCodeHelper;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.error.ServletErrorHandlerProvider;
import com.inet.http.servlet.NopServletOutputStream;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.plugin.scim.webapi.data.ErrorResponse;
import com.inet.plugin.scim.webapi.util.filter.FilterException;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Provides error pages for the {@link com.inet.plugin.scim.webapi.ScimRootHandler}
 */
public class ScimErrorPageHandler implements ServletErrorHandlerProvider
{

    /**
     * Compared by prefix with the response content type and by substring with the Accept header.
     */
    private static String SCIM_CONTENT_TYPE = "application/scim+json";

    @Override
    public int priority( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                         @Nonnull Throwable throwable )
    {
        boolean isScim = false;
        String contentType = response.getContentType();
        if( contentType != null )
        {
            // startsWith so that a content type with parameters, such as "; charset=UTF-8", still
            // counts as SCIM.
            isScim = contentType.startsWith( SCIM_CONTENT_TYPE );
        }

        if( !isScim )
        {
            String acceptHeader = request.getHeader( "Accept" );
            if( acceptHeader != null )
            {
                // contains because Accept may list several media types, e.g. "application/json,
                // application/scim+json".
                isScim = acceptHeader.contains( SCIM_CONTENT_TYPE );
            }
        }
        // SCIM application requests are handled early, everything else late
        int score = 0;
        // Both checks are needed: a browser request with the SCIM Accept header still gets -300,
        // so other handlers come first.
        if( isScim && LoginManager.isApplicationRequest( request ) )
        {
            score = 300;
        }
        else
        {
            score = -300;
        }
        return score;
    }

    @SuppressWarnings("resource")
    @Override
    public void sendErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable throwable )
    {
        // The client is gone, so there is nothing to write to.
        if( throwable != null && ServletErrorHandler.isClientAbort( throwable ) )
        {
            // client aborted the connection
            return;
        }

        // Unwraps all layers so that the status is read from and set on the innermost response.
        while( response instanceof HttpServletResponseWrapper )
        {
            response = (HttpServletResponse)((HttpServletResponseWrapper)response).getResponse();
        }
        int status = response.getStatus();
        // A status that is still 200 means nobody has set an error yet, so one is derived from the
        // throwable.
        if( status == HttpServletResponse.SC_OK )
        {
            // A FilterException is a bad filter expression from the client, so it yields 400. Any
            // other throwable is mapped by ErrorCodeHelper.
            status = throwable instanceof FilterException ? HttpServletResponse.SC_BAD_REQUEST : ErrorCodeHelper.getHttpStatusCode( throwable );
            response.setStatus( status );
            if( status == HttpServletResponse.SC_UNAUTHORIZED )
            {
                // forceLogin gets a wrapper whose sendError and output stream do nothing. Whatever
                // else it sets on the response is kept, but the JSON written below stays the only
                // body.
                LoginManager.forceLogin( request, new HttpServletResponseWrapper( response )
                {
                    @Override
                    public void sendError( int sc )
                    {
                        // ignored, the JSON error response is written below
                    }

                    @Override
                    @Nonnull
                    public ServletOutputStream getOutputStream() throws IOException
                    {
                        return new NopServletOutputStream();
                    }
                } );
            }
        }
        // A 401 is logged only at debug level, also when the status was set before this handler
        // ran.
        if( status == HttpServletResponse.SC_UNAUTHORIZED )
        {
            LoginProcessor.LOGGER.debug( throwable );
        }
        // provide an error page in json for any error

        try (Writer out = new UTF8StreamWriter( response.getOutputStream() ))
        {
            // Matches the UTF-8 encoding of the writer around the output stream.
            response.setCharacterEncoding( StandardCharsets.UTF_8.name() );
            // A filter error becomes the SCIM invalidFilter error type; any other error carries
            // the status now set on the response.
            new Json().toJson( throwable instanceof FilterException ? new ErrorResponse( ErrorResponse.ScimErrorType.invalidFilter, throwable )
                            : new ErrorResponse( response.getStatus(), throwable ), out );
        }
        catch( Throwable e )
        {
            // Errors while writing the body are logged, except when the client has disconnected.
            if( !ServletErrorHandler.isClientAbort( e ) ) // client aborted the connection
            {
                LogManager.getConfigLogger().error( e );
            }
        }
    }
}
