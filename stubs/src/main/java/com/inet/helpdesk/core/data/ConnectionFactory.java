package com.inet.helpdesk.core.data;

/** Stand-in for the host server (not part of the plug-ins): the help desk's database access; the stand-in keeps its data in memory. */
public class ConnectionFactory {
}
