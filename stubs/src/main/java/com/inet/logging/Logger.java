/*
 * Prints each message to standard error as "[level] name: message", a Throwable as its stack
 * trace; debug lines print only while system property plugin.debug is true.
 */
package com.inet.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Stand-in for the host server (not part of the plug-ins): a logger that writes to standard error. */
public class Logger {

    private final String name;

    Logger( String name ) {
        this.name = name;
    }

    private void log( String level, Object message ) {
        if( message instanceof Throwable ) {
            StringWriter out = new StringWriter();
            ((Throwable)message).printStackTrace( new PrintWriter( out ) );
            message = out;
        }
        System.err.println( "[" + level + "] " + name + ": " + message );
    }

    public void error( Object message ) {
        log( "ERROR", message );
    }

    public void error( String message, Throwable th ) {
        log( "ERROR", message );
        log( "ERROR", th );
    }

    public void warn( Object message ) {
        log( "WARN", message );
    }

    public void warn( String message, Throwable th ) {
        log( "WARN", message );
        log( "WARN", th );
    }

    public void info( Object message ) {
        log( "INFO", message );
    }

    public void status( Object message ) {
        log( "STATUS", message );
    }

    public void debug( Object message ) {
        if( isDebug() ) {
            log( "DEBUG", message );
        }
    }

    public void debug( String message, Throwable th ) {
        if( isDebug() ) {
            log( "DEBUG", message );
            log( "DEBUG", th );
        }
    }

    public boolean isDebug() {
        return Boolean.getBoolean( "plugin.debug" );
    }
}
