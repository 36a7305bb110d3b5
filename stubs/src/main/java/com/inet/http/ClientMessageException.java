package com.inet.http;

/** Stand-in for the host server (not part of the plug-ins): an error whose message is shown to the user. */
public class ClientMessageException extends RuntimeException {

    public ClientMessageException( String message ) {
        super( message );
    }

    public ClientMessageException( String message, Throwable cause ) {
        super( message, cause );
    }
}
