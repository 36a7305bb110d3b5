package com.inet.helpdesk.core.ticketmanager.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host server (not part of the plug-ins): a stored ticket, unchanged once read. */
public class TicketVO {

    private final int id;

    private final int initialReaStepId;

    private final Map<String, Object> values;

    public TicketVO( int id, int initialReaStepId, Map<String, Object> values ) {
        this.id = id;
        this.initialReaStepId = initialReaStepId;
        this.values = Collections.unmodifiableMap( new HashMap<>( values ) );
    }

    public int getID() {
        return id;
    }

    public int getInitialReaStepID() {
        return initialReaStepId;
    }

    /** @return whether the ticket is dispatched to a resource */
    public boolean isDispatched() {
        return values.containsKey( Tickets.FIELD_RESOURCE_GUID.getKey() );
    }

    public <T> T getValue( TicketField<T> field ) {
        return field.getType().cast( values.get( field.getKey() ) );
    }

    /** Host part: the values by field key. */
    public Map<String, Object> getValues() {
        return values;
    }
}
