package com.inet.setupwizard.api;

/** Stand-in for the host server (not part of the plug-ins): a setup step failed. */
public class StepExecutionException extends Exception {

    public StepExecutionException( String message, Throwable cause ) {
        super( message, cause );
    }
}
