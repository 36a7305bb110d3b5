/*
 * Thin wrappers over JDK stream methods; getDataUrl's own handler serves the given bytes and MIME
 * type directly and never decodes the URL's Base64 text.
 */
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

    /** @return a data: URL that holds the bytes; opening it reads them back */
    public static java.net.URL getDataUrl( String mimeType, byte[] data ) {
        try {
            return new java.net.URL( null, "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString( data ), new java.net.URLStreamHandler() {
                @Override
                protected java.net.URLConnection openConnection( java.net.URL url ) {
                    return new java.net.URLConnection( url ) {
                        @Override
                        public void connect() {
                        }

                        @Override
                        public InputStream getInputStream() {
                            return new java.io.ByteArrayInputStream( data );
                        }

                        @Override
                        public String getContentType() {
                            return mimeType;
                        }
                    };
                }
            } );
        } catch( java.net.MalformedURLException e ) {
            throw new IllegalArgumentException( e );
        }
    }
}
