package com.inet.process;

/** Stand-in for the host server (not part of the plug-ins): the start of the host process; DEBUG is set by the system property "debug". */
public class ProcessStarter {

    public static final boolean DEBUG = Boolean.getBoolean( "debug" );
}
