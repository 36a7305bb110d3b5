package com.inet.usersandgroups.api.groups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.inet.id.GUID;

/**
 * Stand-in for the host's user groups, held in memory.
 */
public class UserGroupManager {

    private static final UserGroupManager INSTANCE = new UserGroupManager();

    private final Map<GUID, UserGroupInfo> groups = new ConcurrentHashMap<>();

    public static UserGroupManager getInstance() {
        return INSTANCE;
    }

    public Collection<UserGroupInfo> getAllGroups() {
        return new ArrayList<>( groups.values() );
    }

    /** @return the group, null if unknown */
    public UserGroupInfo getGroup( GUID id ) {
        return id == null ? null : groups.get( id );
    }

    public Set<UserGroupInfo> getGroupsForUser( GUID userID ) {
        return groups.values().stream().filter( group -> group.getMemberIDs().contains( userID ) ).collect( Collectors.toSet() );
    }

    /** @return the id of the new group */
    public GUID createGroup( String displayName, String type, MutableUserGroupData data ) {
        GUID id = data.getID();
        groups.put( id, new UserGroupInfo( id, displayName, type ) );
        return id;
    }

    public void addUserToGroup( GUID userID, GUID groupID, MembershipType... types ) {
        require( groupID ).setMember( userID, true );
    }

    public void removeUserFromGroup( GUID userID, GUID groupID, MembershipType... types ) {
        require( groupID ).setMember( userID, false );
    }

    public void renameGroup( GUID groupID, String displayName ) {
        require( groupID ).rename( displayName );
    }

    public void deleteGroup( GUID groupID ) {
        groups.remove( groupID );
    }

    private UserGroupInfo require( GUID groupID ) {
        UserGroupInfo group = getGroup( groupID );
        if( group == null ) {
            throw new IllegalArgumentException( "Unknown group: " + groupID );
        }
        return group;
    }
}
