package com.inet.usersandgroups.api.groups;

/** Stand-in for the host server (not part of the plug-ins): the kind of a user group, such as the help desk's resources. */
public final class GroupType {

    private final String name;

    public GroupType( String name ) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
