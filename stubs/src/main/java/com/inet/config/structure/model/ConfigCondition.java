package com.inet.config.structure.model;

import java.util.List;

/** Stand-in for the host server (not part of the plug-ins): a condition on the value of a property, or a combination of conditions. */
public record ConfigCondition( Operation operation, String key, String value, List<ConfigCondition> operands ) {

    /** The condition that always holds. */
    public static final ConfigCondition TRUE = new ConfigCondition( Operation.True, null, null );

    public ConfigCondition( Operation operation, String key, String value ) {
        this( operation, key, value, List.of() );
    }

    public enum Operation {
        Equals, NotEquals, Not, And, True, False
    }
}
