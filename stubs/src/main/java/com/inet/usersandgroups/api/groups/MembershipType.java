package com.inet.usersandgroups.api.groups;

/**
 * Stand-in for the host's kinds of group membership.
 */
public enum MembershipType {
    Member, Leader
}
