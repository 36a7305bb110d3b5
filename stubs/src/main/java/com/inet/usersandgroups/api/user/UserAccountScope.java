package com.inet.usersandgroups.api.user;

import java.util.Set;

import com.inet.id.GUID;

/** Stand-in for the host server (not part of the plug-ins): runs code as another account until closed. */
public class UserAccountScope implements AutoCloseable {

    private static final UserAccount SYSTEM = new UserAccount( GUID.generateFor( "system" ), "System", Set.of( "*" ) );

    private final UserAccount previous = UserManager.getInstance().getCurrentUserAccount();

    private UserAccountScope( UserAccount account ) {
        UserManager.getInstance().setCurrentUserAccount( account );
    }

    /** @return a scope that runs as the account of the id */
    public static UserAccountScope create( GUID accountId ) {
        return new UserAccountScope( UserManager.getInstance().getUserAccount( accountId ) );
    }

    /** @return a scope that runs as the system, which holds every permission */
    public static UserAccountScope createPrivileged() {
        return new UserAccountScope( SYSTEM );
    }

    @Override
    public void close() {
        UserManager.getInstance().setCurrentUserAccount( previous );
    }
}
