package com.inet.http.error;

import com.inet.error.ErrorCodeHelper;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Comparator;

/**
 * Stand-in for the host's servlet error handling: hands a failure to the registered
 * {@link ServletErrorHandlerProvider} with the highest positive priority, else writes a plain error.
 */
public class ServletErrorHandler {

    /**
     * @param throwable a failure
     * @return true if the failure comes from a client that closed the connection
     */
    public static boolean isClientAbort( Throwable throwable ) {
        for( Throwable t = throwable; t != null; t = t.getCause() ) {
            if( t instanceof EOFException || t.getClass().getSimpleName().contains( "EofException" ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the error answer of a failed request.
     * @param request the request
     * @param response the response
     * @param throwable the failure
     * @throws IOException if writing fails
     */
    public static void handle( HttpServletRequest request, HttpServletResponse response, Throwable throwable ) throws IOException {
        ServletErrorHandlerProvider provider = ServerPluginManager.getInstance().get( ServletErrorHandlerProvider.class ).stream()
                .filter( p -> p.priority( request, response, throwable ) > 0 )
                .max( Comparator.comparingInt( p -> p.priority( request, response, throwable ) ) ).orElse( null );
        if( provider != null ) {
            provider.sendErrorPage( request, response, throwable );
            return;
        }
        if( response.isCommitted() ) {
            return;
        }
        int status = response.getStatus();
        if( status < 400 ) {
            status = ErrorCodeHelper.getHttpStatusCode( throwable );
        }
        response.setStatus( status );
        response.setContentType( "text/plain; charset=utf-8" );
        PrintWriter writer = response.getWriter();
        writer.write( String.valueOf( throwable.getMessage() ) );
        writer.flush();
    }
}
