package com.inet.usersandgroups.api.user;

/**
 * Stand-in for the host's login of a user account with one login source.
 */
public class LoginSettings {

    private final String loginSource;

    private final String loginID;

    private final String password;

    /**
     * @param loginSource the login source, e.g. "system"
     * @param loginID the login name
     * @param password the password, null for none
     */
    public LoginSettings( String loginSource, String loginID, String password ) {
        this.loginSource = loginSource;
        this.loginID = loginID;
        this.password = password;
    }

    public String getLoginSource() {
        return loginSource;
    }

    public String getLoginID() {
        return loginID;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof LoginSettings other && loginSource.equals( other.loginSource ) && loginID.equals( other.loginID );
    }

    @Override
    public int hashCode() {
        return loginSource.hashCode() * 31 + loginID.hashCode();
    }
}
