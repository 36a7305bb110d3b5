package com.inet.helpdesk.usersandgroups;

import com.inet.usersandgroups.api.UserField;

/** Stand-in for the helpdesk plug-in of the host server: the user fields it adds. */
public class HDUsersAndGroups {

    public static final UserField<String> FIELD_COST_CENTRE = new UserField<>( "costcentre" );

    public static final UserField<String> FIELD_ROOM = new UserField<>( "room" );

    public static final UserField<String> FIELD_IMPORT_NAME = new UserField<>( "importname" );

    public static final UserField<Integer> FIELD_LOCATION_ID = new UserField<>( "locationid" ) {
        @Override
        public Integer getDefaultValue() {
            return -1;
        }
    };
}
