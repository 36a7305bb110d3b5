package com.inet.taskplanner.server.api.error;

/** Stand-in for the host server (not part of the plug-ins): a task part is not configured correctly. */
public class ValidationException extends Exception {

    public ValidationException( String message ) {
        super( message );
    }
}
