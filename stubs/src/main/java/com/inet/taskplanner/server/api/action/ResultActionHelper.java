package com.inet.taskplanner.server.api.action;

import java.util.Map;

/** Stand-in for the host server (not part of the plug-ins): helpers for result actions. */
public class ResultActionHelper {

    /** @return the property's value, or null when it is missing or empty */
    public static String getNonEmptyProperty( Map<String, String> properties, String key ) {
        String value = properties.get( key );
        return value == null || value.isEmpty() ? null : value;
    }
}
