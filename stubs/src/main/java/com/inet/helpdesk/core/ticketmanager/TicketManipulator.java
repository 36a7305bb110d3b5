package com.inet.helpdesk.core.ticketmanager;

import java.util.Map;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.id.GUID;

/** Stand-in for the host server (not part of the plug-ins): changes tickets; each change adds a step to the ticket. */
public class TicketManipulator {

    public void updateTicketData( int ticketId, MutableTicketData data ) {
        TicketManager.change( ticketId, data.getValues(), new MutableReaStepData(), ReaStepTextVO.empty() );
    }

    /**
     * Hands a dispatched ticket on to another resource.
     * @param flag passed by the callers; the stand-in does not use it
     */
    public void escalateTicket( int ticketId, GUID resource, ReaStepTextVO text, boolean flag ) {
        TicketManager.change( ticketId, Map.of( Tickets.FIELD_RESOURCE_GUID.getKey(), resource ), new MutableReaStepData(), text );
    }

    /** Applies an action; with a resource in the arguments the ticket is dispatched to it. */
    public void applyAction( int ticketId, MutableReaStepData data, ReaStepTextVO text, ActionVO action, ExtensionArguments arguments ) {
        data.put( ReaStepVO.FIELD_ACTION_ID, action.getId() );
        Map<String, Object> values = Map.of();
        if( arguments.get( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA ) instanceof ExtensionArguments.ResourceActionExtensionData resource ) {
            values = Map.of( Tickets.FIELD_RESOURCE_GUID.getKey(), resource.resource() );
        }
        TicketManager.change( ticketId, values, data, text );
    }

    public void deleteTicket( int ticketId, ReaStepTextVO text, ExtensionArguments arguments ) {
        TicketManager.change( ticketId, null, new MutableReaStepData(), text );
    }
}
