package com.inet.helpdesk.core.ticketmanager.model.events.domain;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

/** Stand-in for the host server (not part of the plug-ins): a ticket before and after a change; null before a creation and after a deletion. */
public class ChangedTicketVO {

    private final int ticketId;

    private final TicketVO oldTicket;

    private final TicketVO newTicket;

    public ChangedTicketVO( int ticketId, TicketVO oldTicket, TicketVO newTicket ) {
        this.ticketId = ticketId;
        this.oldTicket = oldTicket;
        this.newTicket = newTicket;
    }

    public int getTicketID() {
        return ticketId;
    }

    public TicketVO getOldTicket() {
        return oldTicket;
    }

    public TicketVO getNewTicket() {
        return newTicket;
    }
}
