package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the host's delivery of remote GUI pages and static files.
 */
public class AngularContentService {

    /**
     * Writes the page of an Angular application: the template with each {@code {{key}}} replaced, or
     * without a template a plain page holding the replacement values.
     * @param request the current request
     * @param response the current response
     * @param replace the values to insert, may be null
     * @param metaData the page description
     * @throws IOException if writing fails
     */
    public static void serveTemplate( HttpServletRequest request, HttpServletResponse response, Map<String, String> replace,
                                      ModuleMetaData metaData ) throws IOException {
        String page;
        if( metaData.getTemplate() != null ) {
            try( InputStream in = metaData.getTemplate().openStream() ) {
                page = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
            }
            if( replace != null ) {
                for( Map.Entry<String, String> entry : replace.entrySet() ) {
                    page = page.replace( "{{" + entry.getKey() + "}}", entry.getValue() );
                }
            }
        } else {
            StringBuilder body = new StringBuilder( "<!DOCTYPE html><html><head><title>" ).append( metaData.getName() ).append( "</title></head><body>" );
            if( replace != null ) {
                replace.values().forEach( body::append );
            }
            page = body.append( "</body></html>" ).toString();
        }
        response.setContentType( "text/html; charset=utf-8" );
        response.getOutputStream().write( page.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Writes a static file.
     * @param request the current request
     * @param response the current response
     * @param resource the file, null answers 404
     * @param mimeType the content type, null to guess it from the file name
     * @param fileName a download name, empty for none
     * @param attachment true to send the file as download
     * @throws IOException if writing fails
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, URL resource, String mimeType,
                                           String fileName, boolean attachment ) throws IOException {
        if( resource == null ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        response.setContentType( mimeType != null ? mimeType : URLConnection.guessContentTypeFromName( resource.getPath() ) );
        if( attachment && fileName != null && !fileName.isEmpty() ) {
            response.setHeader( "Content-Disposition", "attachment; filename=\"" + fileName + "\"" );
        }
        try( InputStream in = resource.openStream(); OutputStream out = response.getOutputStream() ) {
            in.transferTo( out );
        }
    }
}
