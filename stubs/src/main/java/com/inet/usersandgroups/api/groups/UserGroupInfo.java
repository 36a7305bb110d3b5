package com.inet.usersandgroups.api.groups;

import java.util.LinkedHashSet;
import java.util.Set;

import com.inet.id.GUID;

/**
 * Stand-in for the host's user group: id, name, type and member ids, held in memory.
 */
public class UserGroupInfo {

    private final GUID id;

    private final GroupType type;

    private String displayName;

    private final Set<GUID> members = new LinkedHashSet<>();

    private long lastModified = System.currentTimeMillis();

    public UserGroupInfo( GUID id, GroupType type, String displayName ) {
        this.id = id;
        this.displayName = displayName;
        this.type = type;
    }

    public GUID getID() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public GroupType getType() {
        return type;
    }

    public Set<GUID> getMemberIDs() {
        return Set.copyOf( members );
    }

    public long getLastModified() {
        return lastModified;
    }

    void rename( String name ) {
        displayName = name;
        lastModified = System.currentTimeMillis();
    }

    void setMember( GUID userID, boolean member ) {
        if( member ? members.add( userID ) : members.remove( userID ) ) {
            lastModified = System.currentTimeMillis();
        }
    }
}
