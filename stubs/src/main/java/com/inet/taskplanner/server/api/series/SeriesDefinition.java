package com.inet.taskplanner.server.api.series;

/** Stand-in for the host server (not part of the plug-ins): the series a task runs for. */
public class SeriesDefinition {
}
