package com.inet.config.structure.model;

/** Stand-in for the host server (not part of the plug-ins): a button on a configuration page that runs the provider's action of the key. */
public record ConfigAction( String key, String label ) {

    public ConfigAction( String label ) {
        this( null, label );
    }
}
