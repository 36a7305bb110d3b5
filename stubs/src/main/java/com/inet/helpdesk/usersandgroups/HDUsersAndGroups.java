package com.inet.helpdesk.usersandgroups;

import java.util.Map;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Stand-in for the host server (not part of the plug-ins): the help desk's users and groups. The resources (support groups)
 * 1 "First Level" and 2 "Second Level" are user groups of the type {@link #RESOURCE}; a supporter is an account with the
 * permission "helpdesk".
 */
public class HDUsersAndGroups {

    public static final GroupType RESOURCE = new GroupType( "resource" );

    public static final UserField<String> FIELD_COST_CENTRE = new UserField<>( "costcentre" );

    public static final UserField<String> FIELD_ROOM = new UserField<>( "room" );

    public static final UserField<String> FIELD_IMPORT_NAME = new UserField<>( "importname" );

    public static final UserField<Integer> FIELD_LOCATION_ID = new UserField<>( "locationid" ) {
        @Override
        public Integer getDefaultValue() {
            return -1;
        }
    };

    private static final Map<Integer, String> RESOURCES = Map.of( 1, "First Level", 2, "Second Level" );

    static {
        RESOURCES.forEach( ( id, name ) -> UserGroupManager.getInstance().createGroup( GUID.generateFor( "resource" + id ), RESOURCE, name ) );
    }

    /** @return the group of the resource id, or null if there is no such resource */
    public static GUID getResourceGroupUUID( int resourceId ) {
        return RESOURCES.containsKey( resourceId ) ? GUID.generateFor( "resource" + resourceId ) : null;
    }

    /** Host part: the resource names by id. */
    public static Map<Integer, String> getResources() {
        return RESOURCES;
    }

    public static boolean isSupporter( UserAccount account ) {
        return account.hasPermission( Permission.valueOfExistingOrCreate( "helpdesk" ) );
    }
}
