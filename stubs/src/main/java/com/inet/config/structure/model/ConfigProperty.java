/*
 * Holds one page property's position, key, type, label, value, placeholder and description, all
 * fixed when it is built.
 */
package com.inet.config.structure.model;

/** Stand-in for the host server (not part of the plug-ins): one property shown on a configuration page. */
public class ConfigProperty {

    private final int position;

    private final String key;

    private final String type;

    private final String label;

    private final String value;

    private final String placeholder;

    private final String description;

    public ConfigProperty( int position, String key, String type, String label, String value, String placeholder, String description ) {
        this.position = position;
        this.key = key;
        this.type = type;
        this.label = label;
        this.value = value;
        this.placeholder = placeholder;
        this.description = description;
    }

    public int getPosition() {
        return position;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
