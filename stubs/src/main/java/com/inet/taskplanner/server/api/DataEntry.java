package com.inet.taskplanner.server.api;

/** Stand-in for the host server (not part of the plug-ins): one entry of a field's value list. */
public record DataEntry( String value, String label, String description, int level ) {

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
