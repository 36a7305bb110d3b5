package com.inet.helpdesk.core.ticketmanager.fields.action;

/** Stand-in for the host server (not part of the plug-ins): an action a supporter applies to a ticket. */
public record ActionVO( int id, String name ) {

    public int getId() {
        return id;
    }
}
