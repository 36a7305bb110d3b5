package com.inet.usersandgroups;

import com.inet.permissions.Permission;

/**
 * Stand-in for the host's users and groups: the fields and permissions it defines.
 */
public class UsersAndGroups {

    /** Permission to manage users and groups */
    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN = Permission.valueOfExistingOrCreate( "usersandgroupsmanager" );
}
