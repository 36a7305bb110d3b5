package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;

/** Stand-in for the host server (not part of the plug-ins): a user group held in memory. */
public class UserGroupInfo {

    private final GUID id;

    private final GroupType type;

    private final String displayName;

    public UserGroupInfo( GUID id, GroupType type, String displayName ) {
        this.id = id;
        this.type = type;
        this.displayName = displayName;
    }

    public GUID getID() {
        return id;
    }

    public GroupType getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }
}
