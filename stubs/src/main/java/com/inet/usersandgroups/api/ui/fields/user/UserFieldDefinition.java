package com.inet.usersandgroups.api.ui.fields.user;

/**
 * Stand-in for the host's display definition of a user field: converts a displayed text to the value.
 */
public class UserFieldDefinition {

    /**
     * @param displayValue the displayed text
     * @return the value
     */
    public Object valueFromDisplayValue( String displayValue ) {
        return displayValue;
    }
}
