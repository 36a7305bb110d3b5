package com.inet.permissions;

import com.inet.error.BaseErrorCode;

/** Stand-in for the host server (not part of the plug-ins): thrown when the current user lacks a permission. */
public class AccessDeniedException extends RuntimeException {

    private final BaseErrorCode errorCode;

    public AccessDeniedException( String message ) {
        super( message );
        errorCode = BaseErrorCode.AccessDenied;
    }

    public AccessDeniedException( Permission permission ) {
        super( "Missing permission: " + permission );
        errorCode = BaseErrorCode.AccessDenied;
    }

    public AccessDeniedException( BaseErrorCode errorCode, String message ) {
        super( message );
        this.errorCode = errorCode;
    }

    public BaseErrorCode getErrorCode() {
        return errorCode;
    }
}
