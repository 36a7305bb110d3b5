package com.inet.usersandgroups.api.groups;

import java.util.List;
import java.util.Map;

import com.inet.id.GUID;

/**
 * Stand-in for the host's settings of a user group to create it.
 */
public class MutableUserGroupData {

    private final GUID id;

    private MutableUserGroupData( GUID id ) {
        this.id = id;
    }

    /**
     * @param id the id for the group
     * @param fields the fields to set
     * @param values the values of the fields
     * @return the settings with valid values
     */
    public static MutableUserGroupData createAndFillWithValidValues( GUID id, List<?> fields, Map<?, ?> values ) {
        return new MutableUserGroupData( id );
    }

    public GUID getID() {
        return id;
    }
}
