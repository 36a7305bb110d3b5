package com.inet.taskplanner.server.api.result;

/** Stand-in for the host server (not part of the plug-ins): the kinds of results a job gives. */
public enum ResultFlavor {
    NONE, TEXT, FILE
}
