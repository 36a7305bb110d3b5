package com.inet.config.structure.model;

/** Stand-in for the host server (not part of the plug-ins): a condition on the value of a property. */
public record ConfigCondition( Operation operation, String key, String value ) {

    /** The condition that always holds. */
    public static final ConfigCondition TRUE = new ConfigCondition( null, null, null );

    public enum Operation {
        Equals, NotEquals
    }
}
