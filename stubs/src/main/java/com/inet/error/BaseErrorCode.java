package com.inet.error;

/** Stand-in for the host server (not part of the plug-ins): error codes of the host that decide the HTTP status of a failure. */
public enum BaseErrorCode {
    UserLoginRequired, AccessDenied
}
