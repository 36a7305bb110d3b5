package com.inet.lib.json;

/** Stand-in for the host server (not part of the plug-ins): an error while reading or writing JSON. */
public class JsonException extends RuntimeException {

    public JsonException( String message ) {
        super( message );
    }

    public JsonException( Throwable cause ) {
        super( cause.getMessage(), cause );
    }
}
