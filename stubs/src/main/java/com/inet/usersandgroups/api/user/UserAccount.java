package com.inet.usersandgroups.api.user;

import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;

/** Stand-in for the host server (not part of the plug-ins): a user account held in memory. */
public class UserAccount {

    private final GUID id;

    private final String displayName;

    private final Set<String> permissions;

    /**
     * @param permissions names of the permissions the account holds; "*" holds all
     */
    public UserAccount( GUID id, String displayName, Set<String> permissions ) {
        this.id = id;
        this.displayName = displayName;
        this.permissions = permissions;
    }

    public GUID getID() {
        return id;
    }

    public UserAccountType getAccountType() {
        return this == UserManager.GUEST ? UserAccountType.Guest : UserAccountType.Standard;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean hasPermission( Permission permission ) {
        return permissions.contains( "*" ) || permissions.contains( permission.name() );
    }
}
