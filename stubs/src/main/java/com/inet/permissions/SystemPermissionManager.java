package com.inet.permissions;

/** Stand-in for the host server (not part of the plug-ins): registers the permissions that plug-ins define. */
public class SystemPermissionManager {

    /**
     * @return the permission of the name
     */
    public static Permission add( String name, String group, Permission parent, int sortOrder, boolean isDefaultForAdministrators, Class<?> owner ) {
        return Permission.valueOfExistingOrCreate( name );
    }
}
