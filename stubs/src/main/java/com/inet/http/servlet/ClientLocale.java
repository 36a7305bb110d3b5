package com.inet.http.servlet;

import com.inet.lib.util.Scope;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

/**
 * Stand-in for the host's locale of the current client: set for the current thread, else the locale of
 * the current request, else the default locale.
 */
public class ClientLocale {

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    /**
     * @return the locale of the current client
     */
    public static Locale getThreadLocale() {
        Locale locale = LOCALE.get();
        if( locale != null ) {
            return locale;
        }
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        return request != null && request.getHeader( "Accept-Language" ) != null ? request.getLocale() : Locale.getDefault();
    }

    /**
     * @param locale the locale for the current thread
     * @return the scope that restores the previous locale
     */
    public static Scope scope( Locale locale ) {
        Locale previous = LOCALE.get();
        LOCALE.set( locale );
        return () -> LOCALE.set( previous );
    }
}
