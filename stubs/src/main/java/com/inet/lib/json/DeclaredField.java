package com.inet.lib.json;

import java.lang.reflect.Field;

/** Stand-in for the host server (not part of the plug-ins): a field that {@link Json} reads or writes. */
public class DeclaredField {

    private final Field field;

    public DeclaredField( Field field ) {
        this.field = field;
        field.setAccessible( true );
    }

    public String getName() {
        return field.getName();
    }

    public Field getField() {
        return field;
    }
}
