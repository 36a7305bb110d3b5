package com.inet.helpdesk.core.ticketmanager.model;

/** Stand-in for the host server (not part of the plug-ins): the text of a ticket's step, HTML or plain. */
public class ReaStepTextVO {

    private static final ReaStepTextVO EMPTY = new ReaStepTextVO( "", false );

    private final String text;

    private final boolean html;

    private ReaStepTextVO( String text, boolean html ) {
        this.text = text;
        this.html = html;
    }

    public static ReaStepTextVO of( String text, boolean html ) {
        return new ReaStepTextVO( text, html );
    }

    public static ReaStepTextVO empty() {
        return EMPTY;
    }

    public String getText() {
        return text;
    }
}
