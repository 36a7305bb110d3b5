package com.inet.permissions;

/** Stand-in for the host server (not part of the plug-ins): thrown when the current user lacks a permission. */
public class AccessDeniedException extends RuntimeException {

    public AccessDeniedException( String message ) {
        super( message );
    }

    public AccessDeniedException( Permission permission ) {
        super( "Access denied, the permission " + permission.name() + " is missing" );
    }
}
