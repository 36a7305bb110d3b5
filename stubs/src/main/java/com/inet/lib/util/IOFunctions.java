package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Base64;

/** Stand-in for the host server (not part of the plug-ins): stream helpers. */
public class IOFunctions {

    public static void copyData( InputStream in, OutputStream out ) throws IOException {
        in.transferTo( out );
    }

    public static byte[] readBytes( InputStream in ) throws IOException {
        return in.readAllBytes();
    }

    public static String readString( InputStream in, Charset charset ) throws IOException {
        return new String( in.readAllBytes(), charset );
    }

    public static String getDataUrl( String mimeType, byte[] data ) {
        return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString( data );
    }
}
