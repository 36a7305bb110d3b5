package com.inet.taskplanner.server.api.field;

/** Stand-in for the host server (not part of the plug-ins): an input field of a task part's form. */
public class Field {

    private final String key;

    private final String label;

    private String value;

    public Field( String key, String label ) {
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public void setValue( String value ) {
        this.value = value;
    }

    private java.util.List<FieldCondition> conditions = java.util.List.of();

    /** @param conditions when the field is shown */
    public void setConditions( java.util.List<FieldCondition> conditions ) {
        this.conditions = conditions;
    }

    public java.util.List<FieldCondition> getConditions() {
        return conditions;
    }
}
