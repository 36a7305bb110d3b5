package com.inet.field;

/**
 * Stand-in for the host server (not part of the plug-ins): the value of a select field as the web client sends it, as JSON
 * {"value":..,"label":..}.
 */
public class SelectOption {

    private String value;

    private String label;

    private SelectOption() {
    }

    public SelectOption( String value, String label ) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }
}
