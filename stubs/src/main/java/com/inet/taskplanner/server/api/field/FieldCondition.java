package com.inet.taskplanner.server.api.field;

/** Stand-in for the host server (not part of the plug-ins): shows a field only while another field has a value. */
public record FieldCondition( Field field, OP operation, String value ) {

    public enum OP {
        equals
    }

    public static FieldCondition visible( Field field, OP operation, String value ) {
        return new FieldCondition( field, operation, value );
    }
}
