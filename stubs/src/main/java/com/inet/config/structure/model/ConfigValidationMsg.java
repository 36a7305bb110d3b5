/*
 * Type, text and setting key of one validation message; a null ConfigKey leaves the key null.
 */
package com.inet.config.structure.model;

import com.inet.config.ConfigKey;

/** Stand-in for the host server (not part of the plug-ins): a validation message for a configuration page. */
public class ConfigValidationMsg {

    public enum Type {
        Valid, Warning, Invalid
    }

    private final Type type;

    private final String message;

    private final String key;

    public ConfigValidationMsg( Type type, String message, String key ) {
        this.type = type;
        this.message = message;
        this.key = key;
    }

    public ConfigValidationMsg( Type type, String message, ConfigKey key ) {
        this( type, message, key == null ? null : key.getKey() );
    }

    public Type getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return type + " " + key + ": " + message;
    }
}
