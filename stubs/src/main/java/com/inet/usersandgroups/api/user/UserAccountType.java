package com.inet.usersandgroups.api.user;

/**
 * Stand-in for the host's kinds of user accounts.
 */
public enum UserAccountType {
    Standard, Guest
}
