package com.inet.config.structure.model;

/** Stand-in for the host server (not part of the plug-ins): a check box property. */
public class BooleanConfigProperty extends ConfigProperty {

    public BooleanConfigProperty( int position, String key, String type, String label, String placeholder, String description, Object value ) {
        super( position, key, type, label, value == null ? null : String.valueOf( value ), placeholder, description );
    }
}
