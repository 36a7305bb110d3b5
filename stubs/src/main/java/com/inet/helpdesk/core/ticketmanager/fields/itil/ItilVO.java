package com.inet.helpdesk.core.ticketmanager.fields.itil;

/** Stand-in for the host server (not part of the plug-ins): an ITIL type with its description. */
public record ItilVO( int id, String name, String info ) {

    public String getInfo() {
        return info;
    }
}
