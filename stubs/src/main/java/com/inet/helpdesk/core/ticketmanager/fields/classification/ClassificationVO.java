package com.inet.helpdesk.core.ticketmanager.fields.classification;

/** Stand-in for the host server (not part of the plug-ins): a classification with its description. */
public record ClassificationVO( int id, String name, String info ) {

    public String getInfo() {
        return info;
    }
}
