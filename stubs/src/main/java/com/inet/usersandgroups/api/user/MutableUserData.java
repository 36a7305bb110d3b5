package com.inet.usersandgroups.api.user;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.inet.usersandgroups.api.UserField;

/**
 * Stand-in for the host's field values of a user account to create or change it.
 */
public class MutableUserData {

    private final Map<UserField<?>, Object> values = new LinkedHashMap<>();

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public void put( UserField field, Object value ) {
        values.put( field, value );
    }

    @SuppressWarnings( "unchecked" )
    public <T> T get( UserField<T> field ) {
        return (T)values.get( field );
    }

    /** Puts the value, or the default value of the field if the value does not fit */
    public <T> void putValidOrDefaultValueLazily( UserField<T> field, Object value ) {
        values.put( field, field.getValidOrDefaultValue( value, null ) );
    }

    public Set<UserField<?>> getIncludedFields() {
        return values.keySet();
    }
}
