package com.inet.helpdesk.core.ticketmanager.model.events.domain;

import java.util.List;

/** Stand-in for the host server (not part of the plug-ins): the tickets one change touched. */
public class TicketEvent {

    private final List<ChangedTicketVO> changedTickets;

    public TicketEvent( List<ChangedTicketVO> changedTickets ) {
        this.changedTickets = changedTickets;
    }

    public List<ChangedTicketVO> getChangedTickets() {
        return changedTickets;
    }
}
