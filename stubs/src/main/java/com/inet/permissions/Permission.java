package com.inet.permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host server (not part of the plug-ins): a named system permission. */
public final class Permission {

    private static final Map<String, Permission> ALL = new ConcurrentHashMap<>();

    public static final Permission CONFIGURATION = valueOfExistingOrCreate( "configuration" );

    private final String name;

    private Permission( String name ) {
        this.name = name;
    }

    public static Permission valueOfExistingOrCreate( String name ) {
        return ALL.computeIfAbsent( name, Permission::new );
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
