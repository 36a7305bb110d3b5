package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/** Stand-in for the host server (not part of the plug-ins): small string helpers. */
public class StringFunctions {

    public static boolean isEmpty( String text ) {
        return text == null || text.isEmpty();
    }

    /** @return the message of the error, or its class name when it has none */
    public static String getUserFriendlyErrorMessage( Throwable th ) {
        String message = th.getMessage();
        return message == null || message.isEmpty() ? th.getClass().getSimpleName() : message;
    }

    /** @return the HTTP status of the connection with the body of its error answer, or why there was none */
    public static String getUserFriendlyErrorMessage( HttpURLConnection connection ) {
        if( connection == null ) {
            return "No connection";
        }
        try {
            int status = connection.getResponseCode();
            InputStream error = connection.getErrorStream();
            String body = error == null ? "" : new String( error.readAllBytes(), StandardCharsets.UTF_8 ).trim();
            return "HTTP " + status + " " + connection.getResponseMessage() + (body.isEmpty() ? "" : ": " + body);
        } catch( IOException e ) {
            return getUserFriendlyErrorMessage( (Throwable)e );
        }
    }
}
