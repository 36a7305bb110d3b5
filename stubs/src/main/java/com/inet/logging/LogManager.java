package com.inet.logging;

/** Stand-in for the host server (not part of the plug-ins): hands out loggers by name. */
public class LogManager {

    public static Logger getLogger( String name ) {
        return new Logger( name );
    }

    public static Logger getConfigLogger() {
        return new Logger( "Configuration" );
    }
}
