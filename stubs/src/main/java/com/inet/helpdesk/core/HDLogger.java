package com.inet.helpdesk.core;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/** Stand-in for the host server (not part of the plug-ins): the help desk's log. */
public class HDLogger {

    private static final Logger LOGGER = LogManager.getLogger( "HelpDesk" );

    public static void error( Throwable th ) {
        LOGGER.error( th );
    }

    public static void error( String message ) {
        LOGGER.error( message );
    }

    public static void info( String message ) {
        LOGGER.info( message );
    }
}
