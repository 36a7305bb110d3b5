package com.inet.helpdesk.core.ticketmanager.model;

/**
 * Stand-in for the host server (not part of the plug-ins): a field of a ticket.
 * @param <T> the type of its value
 */
public class TicketField<T> {

    private final String key;

    private final String label;

    private final Class<T> type;

    public TicketField( String key, String label, Class<T> type ) {
        this.key = key;
        this.label = label;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    /** Host part: the type of the value. */
    public Class<T> getType() {
        return type;
    }
}
