package com.inet.permissions;

import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/** Stand-in for the host server (not part of the plug-ins): checks the permissions of the current user. */
public class SystemPermissionChecker {

    /** @return whether the current user holds the permission; null needs no permission */
    public static boolean checkAccess( Permission permission ) {
        if( permission == null ) {
            return true;
        }
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        return account != null && account.hasPermission( permission );
    }

    /** @return whether the current user holds the permission on the server that hosts the system; the stand-in has one level */
    public static boolean checkHostingAccess( Permission permission ) {
        return checkAccess( permission );
    }
}
