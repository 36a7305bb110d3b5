/*
 * Holds one account in memory: permission checks match names against a fixed set where "*" grants
 * everything, field values are stored by field key, and update writes field values first (a null
 * value removes the key), then removes and adds logins, and finally stamps the modification time.
 */
package com.inet.usersandgroups.api.user;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

/** Stand-in for the host server (not part of the plug-ins): a user account held in memory. */
public class UserAccount {

    private final GUID id;

    private final String displayName;

    private final Set<String> permissions;

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private final Set<LoginSettings> logins = new LinkedHashSet<>();

    private long lastModified = System.currentTimeMillis();

    private final long created = System.nanoTime();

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
        if( displayName == null ) {
            String name = ((getValue( UsersAndGroups.FIELD_FIRSTNAME ) == null ? "" : getValue( UsersAndGroups.FIELD_FIRSTNAME )) + " "
                            + (getValue( UsersAndGroups.FIELD_LASTNAME ) == null ? "" : getValue( UsersAndGroups.FIELD_LASTNAME ))).trim();
            return name.isEmpty() ? id.toString() : name;
        }
        return displayName;
    }

    public boolean hasPermission( Permission permission ) {
        return permissions.contains( "*" ) || permissions.contains( permission.name() );
    }

    @SuppressWarnings( "unchecked" )
    public <T> T getValue( UserField<T> field ) {
        return field == null ? null : (T)values.get( field.getKey() );
    }

    long getCreated() {
        return created;
    }

    public long getLastModified() {
        return lastModified;
    }

    public boolean isActive() {
        return true;
    }

    /** @return the logins of the account with the login source */
    public synchronized Set<LoginSettings> getLoginSettingsFor( String loginSource ) {
        return logins.stream().filter( login -> login.getLoginSource().equals( loginSource ) ).collect( Collectors.toCollection( LinkedHashSet::new ) );
    }

    synchronized void update( MutableUserData data, java.util.List<LoginSettings> addLogins, java.util.List<LoginSettings> removeLogins ) {
        if( data != null ) {
            data.getIncludedFields().forEach( field -> {
                Object value = data.get( field );
                if( value == null ) {
                    values.remove( field.getKey() );
                } else {
                    values.put( field.getKey(), value );
                }
            } );
        }
        logins.removeAll( removeLogins );
        logins.addAll( addLogins );
        lastModified = System.currentTimeMillis();
    }
}
