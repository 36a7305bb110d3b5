package com.inet.lib.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the host server (not part of the plug-ins): reversible encoding of stored secrets. Values that do not carry the prefix are returned as they are; a blank value
 * gives "".
 */
public class Encryption {

    private static final String PREFIX = "enc:";

    public static String encrypt( String value ) {
        if( value == null || value.isBlank() || value.startsWith( PREFIX ) ) {
            return value == null ? "" : value;
        }
        return PREFIX + Base64.getEncoder().encodeToString( value.getBytes( StandardCharsets.UTF_8 ) );
    }

    public static String decrypt( String value ) {
        if( value == null || value.isBlank() ) {
            return "";
        }
        if( !value.startsWith( PREFIX ) ) {
            return value;
        }
        return new String( Base64.getDecoder().decode( value.substring( PREFIX.length() ) ), StandardCharsets.UTF_8 );
    }
}
