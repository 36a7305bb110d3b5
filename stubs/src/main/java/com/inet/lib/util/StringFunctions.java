package com.inet.lib.util;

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
}
