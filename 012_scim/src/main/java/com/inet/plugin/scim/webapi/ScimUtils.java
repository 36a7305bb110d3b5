package com.inet.plugin.scim.webapi;

import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.MutableUserData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility functions to support SCIM
 */
public class ScimUtils
{

    /**
     * Convert empty strings to null
     * 
     * @param value string
     * @return null if empty
     */
    public static @Nullable String emptyToNull( @Nullable String value )
    {
        // Both null and "" become null. Any other string, including whitespace, is returned
        // unchanged.
        return StringFunctions.isEmpty( value ) ? null : value;
    }

    /**
     * Copy all non-null fields from source to destination
     * @param destination user data to copy into
     * @param source user data to copy from
     */
    public static void copyFields( MutableUserData destination, MutableUserData source )
    {
        // Only fields that the source marks as included and that have a non-null value are copied.
        // A null never clears a destination field, and fields the source does not include keep
        // their old values.
        source.getIncludedFields().stream().filter( f -> source.get( f ) != null ).forEach( f -> {
            destination.put( f, source.get( f ) );
        } );
    }

    /**
     * Puts a string into user data if the value is not null.
     * @param data user data for the person
     * @param field field to set
     * @param value value to set, can be null
     */
    public static void putIfNotNull( MutableUserData data, @Nonnull UserField<String> field, String value )
    {
        // A null value leaves any existing value untouched instead of clearing it.
        if( value != null )
        {
            data.put( field, value );
        }
    }

}
