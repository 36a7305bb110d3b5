package com.inet.helpdesk.core.ticketmanager.ui.model;

import java.util.Map;

import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;

/** Stand-in for the host server (not part of the plug-ins): takes the edited value of a ticket field from the client. */
public interface TicketFieldEditDefinition {

    void updateTicketData( MutableTicketData data, Map<String, String> valuesFromClient );
}
