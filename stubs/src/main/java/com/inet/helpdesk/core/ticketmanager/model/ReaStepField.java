package com.inet.helpdesk.core.ticketmanager.model;

/**
 * Stand-in for the host server (not part of the plug-ins): a field of a ticket's step (ReaStep: reaction step).
 * @param <T> the type of its value
 */
public class ReaStepField<T> {

    private final String key;

    public ReaStepField( String key ) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
