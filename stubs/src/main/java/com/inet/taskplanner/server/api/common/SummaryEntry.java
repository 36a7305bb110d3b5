package com.inet.taskplanner.server.api.common;

/** Stand-in for the host server (not part of the plug-ins): one line of a summary. */
public record SummaryEntry( String label, String value ) {
}
