package com.inet.authentication;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Stand-in for the host's login of the current request: which account logged in and by which source
 * ("basic" for user and password, "token" for a Bearer token).
 */
public class LoginProcessor {

    /** Logger of the login */
    public static final Logger LOGGER = LogManager.getLogger( "Login" );

    private static final ThreadLocal<LoginProcessor> CURRENT = new ThreadLocal<>();

    private final String loginSource;

    private final UserAccount account;

    /**
     * @param loginSource the source of the login
     * @param account the logged in account
     */
    public LoginProcessor( String loginSource, UserAccount account ) {
        this.loginSource = loginSource;
        this.account = account;
    }

    /**
     * @return the login of the current thread, null if none
     */
    public static LoginProcessor getCurrent() {
        return CURRENT.get();
    }

    /**
     * @param processor the login of the current thread, null to clear it
     */
    public static void setCurrent( LoginProcessor processor ) {
        if( processor == null ) {
            CURRENT.remove();
        } else {
            CURRENT.set( processor );
        }
    }

    /**
     * @return the source of the login
     */
    public String getLoginSource() {
        return loginSource;
    }

    /**
     * @return the logged in account
     */
    public UserAccount getUserAccount() {
        return account;
    }
}
