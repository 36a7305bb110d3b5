package com.inet.taskplanner.server.api.result;

/** Stand-in for the host server (not part of the plug-ins): one result of a job. */
public interface Result {
    ResultFlavor getFlavor();
}
