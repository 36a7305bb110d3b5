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
}
