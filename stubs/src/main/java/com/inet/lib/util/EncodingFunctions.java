package com.inet.lib.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Stand-in for the host server (not part of the plug-ins): URL encoding of parameter values in UTF-8. */
public class EncodingFunctions {

    public static String encodeUrlParameter( String value ) {
        return URLEncoder.encode( value, StandardCharsets.UTF_8 );
    }

    public static String decodeUrlParameter( String value ) {
        return URLDecoder.decode( value, StandardCharsets.UTF_8 );
    }
}
