/*
 * Keeps status, content type, encoding, locale and headers in fields so callers can read back what
 * was set, and discards every body byte and cookie. Header names are stored lower-cased, so
 * lookups ignore case.
 */
package com.inet.http.servlet;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the host's response that discards its body; status, content type and headers are kept
 * so that callers can read back what was set.
 */
public class NopHttpServletResponse implements HttpServletResponse {

    private int status = SC_OK;

    private String contentType;

    private String encoding = "UTF-8";

    private Locale locale = Locale.getDefault();

    private final Map<String, List<String>> headers = new HashMap<>();

    @Override
    public void addCookie( Cookie cookie ) {
    }

    @Override
    public boolean containsHeader( String name ) {
        return headers.containsKey( name.toLowerCase() );
    }

    @Override
    public String encodeURL( String url ) {
        return url;
    }

    @Override
    public String encodeRedirectURL( String url ) {
        return url;
    }

    @Override
    public void sendError( int sc, String msg ) {
        status = sc;
    }

    @Override
    public void sendError( int sc ) {
        status = sc;
    }

    @Override
    public void sendRedirect( String location ) {
        status = SC_FOUND;
        setHeader( "Location", location );
    }

    @Override
    public void sendRedirect( String location, int sc, boolean clearBuffer ) {
        status = sc;
        setHeader( "Location", location );
    }

    @Override
    public void setDateHeader( String name, long date ) {
        setHeader( name, String.valueOf( date ) );
    }

    @Override
    public void addDateHeader( String name, long date ) {
        addHeader( name, String.valueOf( date ) );
    }

    @Override
    public void setHeader( String name, String value ) {
        headers.put( name.toLowerCase(), new ArrayList<>( List.of( value ) ) );
    }

    @Override
    public void addHeader( String name, String value ) {
        headers.computeIfAbsent( name.toLowerCase(), k -> new ArrayList<>() ).add( value );
    }

    @Override
    public void setIntHeader( String name, int value ) {
        setHeader( name, String.valueOf( value ) );
    }

    @Override
    public void addIntHeader( String name, int value ) {
        addHeader( name, String.valueOf( value ) );
    }

    @Override
    public void setStatus( int sc ) {
        status = sc;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getHeader( String name ) {
        List<String> values = headers.get( name.toLowerCase() );
        return values == null || values.isEmpty() ? null : values.get( 0 );
    }

    @Override
    public Collection<String> getHeaders( String name ) {
        return headers.getOrDefault( name.toLowerCase(), List.of() );
    }

    @Override
    public Collection<String> getHeaderNames() {
        return headers.keySet();
    }

    @Override
    public String getCharacterEncoding() {
        return encoding;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return new NopServletOutputStream();
    }

    @Override
    public PrintWriter getWriter() {
        return new PrintWriter( Writer.nullWriter() );
    }

    @Override
    public void setCharacterEncoding( String charset ) {
        encoding = charset;
    }

    @Override
    public void setContentLength( int len ) {
    }

    @Override
    public void setContentLengthLong( long len ) {
    }

    @Override
    public void setContentType( String type ) {
        contentType = type;
    }

    @Override
    public void setBufferSize( int size ) {
    }

    @Override
    public int getBufferSize() {
        return 0;
    }

    @Override
    public void flushBuffer() {
    }

    @Override
    public void resetBuffer() {
    }

    @Override
    public boolean isCommitted() {
        // Always false, even after sendError or sendRedirect, which commit a response under the
        // servlet contract; ServletErrorHandler.handle therefore still writes its plain error
        // afterwards.
        return false;
    }

    @Override
    public void reset() {
        status = SC_OK;
        headers.clear();
        contentType = null;
    }

    @Override
    public void setLocale( Locale loc ) {
        locale = loc;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }
}
