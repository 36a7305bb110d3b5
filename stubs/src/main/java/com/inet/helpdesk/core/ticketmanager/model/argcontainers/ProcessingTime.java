package com.inet.helpdesk.core.ticketmanager.model.argcontainers;

/** Stand-in for the host server (not part of the plug-ins): the time a step was worked on. */
public record ProcessingTime( long time ) {

    public static ProcessingTime of( long time ) {
        return new ProcessingTime( time );
    }
}
