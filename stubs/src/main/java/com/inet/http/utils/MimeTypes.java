package com.inet.http.utils;

import java.net.URLConnection;

/** Stand-in for the host server (not part of the plug-ins): MIME type by file name. */
public class MimeTypes {

    public static String getMimeType( String fileName ) {
        String type = fileName == null ? null : URLConnection.guessContentTypeFromName( fileName );
        return type == null ? "application/octet-stream" : type;
    }
}
