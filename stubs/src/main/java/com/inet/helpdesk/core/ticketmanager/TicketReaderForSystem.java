package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

/** Stand-in for the host server (not part of the plug-ins): reads tickets and their steps without permission checks. */
public class TicketReaderForSystem {

    /** @return the ticket, or null if there is none with the id */
    public TicketVO getTicket( int ticketId ) {
        return TicketManager.getTicket( ticketId );
    }

    public ReaStepVO getReaStep( int reaStepId ) {
        return TicketManager.getReaStep( reaStepId );
    }

    public ReaStepTextVO getReaStepText( int reaStepId ) {
        return TicketManager.getReaStepText( reaStepId );
    }
}
