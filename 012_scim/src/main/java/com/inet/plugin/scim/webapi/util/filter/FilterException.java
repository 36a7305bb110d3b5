package com.inet.plugin.scim.webapi.util.filter;

/**
 * FilterException.
 * This class is used to throw an exception when an error occurs while parsing a filter expression.
 */
public class FilterException extends RuntimeException {
    /**
     * FilterException constructor
     *
     * @param message the message to be displayed
     */
    public FilterException( String message ) {
        // Unchecked, so parse and match errors pass through streams and lambdas without being
        // declared.
        super( message );
    }

    /**
     * FilterException constructor
     *
     * @param message the message to be displayed
     * @param cause the cause of the exception
     */
    public FilterException( String message, Throwable cause ) {
        super( message, cause );
    }
}
