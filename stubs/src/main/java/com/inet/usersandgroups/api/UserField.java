package com.inet.usersandgroups.api;

import com.inet.field.Field;

/**
 * Stand-in for the host's field of a user account.
 */
public class UserField<T> extends Field<T> {

    /**
     * @param key the key of the field
     */
    public UserField( String key ) {
        super( key );
    }
}
