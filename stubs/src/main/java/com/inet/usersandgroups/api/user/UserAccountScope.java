package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

/**
 * Stand-in for the host's scope that runs code as another user account; closing it restores the
 * account that was current before.
 */
public class UserAccountScope implements AutoCloseable {

    private final UserAccount previous;

    private UserAccountScope( UserAccount account ) {
        previous = UserManager.getInstance().getCurrentUserAccount();
        UserManager.getInstance().setCurrentUserAccount( account );
    }

    /**
     * @param accountID the account to run as
     * @return the scope, to close after the run
     */
    public static UserAccountScope create( GUID accountID ) {
        return new UserAccountScope( UserManager.getInstance().getUserAccount( accountID ) );
    }

    @Override
    public void close() {
        UserManager.getInstance().setCurrentUserAccount( previous );
    }
}
