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
    public GUID createGroup( String displayName, GroupType type, MutableUserGroupData data ) {
        return createGroup( data.getID(), type, displayName ).getID();
    }

    /** Host part: adds a group, or gives the existing one of the id. */
    public UserGroupInfo createGroup( GUID id, GroupType type, String displayName ) {
        return groups.computeIfAbsent( id, key -> new UserGroupInfo( id, type, displayName ) );
    }

    /** @return the groups of the type */
    public java.util.List<UserGroupInfo> getGroups( GroupType type ) {
        return groups.values().stream().filter( group -> group.getType() == type ).collect( Collectors.toList() );
    }

    /**
     * The membership types are ignored in this stub, so a user added as Leader is kept as a plain
     * member, unlike the host server, which records the kind of membership.
     */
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
