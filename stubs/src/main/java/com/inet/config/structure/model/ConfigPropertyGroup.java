package com.inet.config.structure.model;

/** Stand-in for the host server (not part of the plug-ins): a group of properties on a configuration page. */
public record ConfigPropertyGroup( int position, String key, String label, ConfigAction action ) {

    public ConfigPropertyGroup( int position, String key ) {
        this( position, key, null );
    }

    public ConfigPropertyGroup( int position, String key, String label ) {
        this( position, key, label, null );
    }
}
