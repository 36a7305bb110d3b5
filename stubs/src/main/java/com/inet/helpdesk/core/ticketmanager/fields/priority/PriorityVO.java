package com.inet.helpdesk.core.ticketmanager.fields.priority;

/** Stand-in for the host server (not part of the plug-ins): a priority of tickets. */
public record PriorityVO( int id, String name, boolean deleted ) {

    public boolean isDeleted() {
        return deleted;
    }
}
