package com.inet.usersandgroups.api.user;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.id.GUID;

/** Stand-in for the host server (not part of the plug-ins): the accounts in memory and the account of the current thread. */
public class UserManager {

    /** The account of anonymous callers. */
    public static final UserAccount GUEST = new UserAccount( GUID.valueOf( "00000000000000000000000000000001" ), "Guest", Set.of() );

    private static final UserManager INSTANCE = new UserManager();

    private final Map<GUID, UserAccount> accounts = new ConcurrentHashMap<>();

    private final InheritableThreadLocal<UserAccount> current = new InheritableThreadLocal<>();

    private UserManager() {
        accounts.put( GUEST.getID(), GUEST );
    }

    public static UserManager getInstance() {
        return INSTANCE;
    }

    /** Host part: adds an account. */
    public void addUserAccount( UserAccount account ) {
        accounts.put( account.getID(), account );
    }

    /** Host part: sets the account of the current thread; null for none. */
    public void setCurrentUserAccount( UserAccount account ) {
        if( account == null ) {
            current.remove();
        } else {
            current.set( account );
        }
    }

    public UserAccount getCurrentUserAccount() {
        return current.get();
    }

    /** @return the id of the logged in user; null for none and for the Guest, who is not logged in */
    public GUID getCurrentUserAccountID() {
        UserAccount account = current.get();
        return account == null || account == GUEST ? null : account.getID();
    }

    public void setCurrentUserAccountID( GUID id ) {
        setCurrentUserAccount( getUserAccount( id ) );
    }

    public UserAccount getUserAccount( GUID id ) {
        return id == null ? null : accounts.get( id );
    }

    /** @return a new account of the type with the field values */
    public UserAccount createUserAccount( UserAccountType type, MutableUserData data ) {
        UserAccount account = new UserAccount( GUID.generateNew(), null, java.util.Set.of() );
        account.update( data, java.util.List.of(), java.util.List.of() );
        addUserAccount( account );
        return account;
    }

    public void updateUserData( GUID id, MutableUserData data ) {
        require( id ).update( data, java.util.List.of(), java.util.List.of() );
    }

    public void updateLoginSettings( GUID id, java.util.List<LoginSettings> add, java.util.List<LoginSettings> remove ) {
        require( id ).update( null, add, remove );
    }

    public void deleteUserAccount( GUID id ) {
        accounts.remove( require( id ).getID() );
    }

    /** @return the account with the login, null if none */
    public UserAccount findActiveUserAccount( String loginSource, String loginID ) {
        return accounts.values().stream().filter( account -> account.getLoginSettingsFor( loginSource ).stream()
                        .anyMatch( login -> login.getLoginID().equals( loginID ) ) ).findFirst().orElse( null );
    }

    /** @return the ids of the accounts of users, the Guest left out, oldest first */
    public java.util.Iterator<GUID> getIteratorOverUserAccountIDs() {
        return accounts.values().stream().filter( account -> account != GUEST ).sorted( java.util.Comparator.comparingLong( UserAccount::getCreated ) )
                        .map( UserAccount::getID ).toList().iterator();
    }

    public int getActiveIndexCount() {
        return accounts.size() - 1;
    }

    /** @return the user field of the key, null if unknown */
    public com.inet.usersandgroups.api.UserField<Object> getField( String key ) {
        return com.inet.usersandgroups.UsersAndGroups.getFieldByKey( key );
    }

    public static java.util.List<com.inet.usersandgroups.api.UserField> getAllFields() {
        return new java.util.ArrayList<>( com.inet.usersandgroups.UsersAndGroups.FIELDS );
    }

    private UserAccount require( GUID id ) {
        UserAccount account = getUserAccount( id );
        if( account == null ) {
            throw new IllegalArgumentException( "Unknown user account: " + id );
        }
        return account;
    }
}
