package com.inet.helpdesk.core.ticketmanager.model.events.domain;

/** Stand-in for the host server (not part of the plug-ins): is told about every change of tickets. */
public interface TicketEventListener {

    void handleEvent( TicketEvent event );
}
