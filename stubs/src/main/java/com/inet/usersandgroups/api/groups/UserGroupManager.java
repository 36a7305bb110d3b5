package com.inet.usersandgroups.api.groups;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.id.GUID;

/** Stand-in for the host server (not part of the plug-ins): the user groups held in memory. */
public class UserGroupManager {

    private static final UserGroupManager INSTANCE = new UserGroupManager();

    private final Map<GUID, UserGroupInfo> groups = new ConcurrentHashMap<>();

    public static UserGroupManager getInstance() {
        return INSTANCE;
    }

    /** Host part: adds a group, or gives the existing one of the id. */
    public UserGroupInfo createGroup( GUID id, GroupType type, String displayName ) {
        return groups.computeIfAbsent( id, key -> new UserGroupInfo( id, type, displayName ) );
    }

    /** @return the groups of the type */
    public List<UserGroupInfo> getGroups( GroupType type ) {
        List<UserGroupInfo> list = new ArrayList<>();
        for( UserGroupInfo group : groups.values() ) {
            if( group.getType() == type ) {
                list.add( group );
            }
        }
        return list;
    }
}
