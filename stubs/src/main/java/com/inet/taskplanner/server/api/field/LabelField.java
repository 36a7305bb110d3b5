package com.inet.taskplanner.server.api.field;

/** Stand-in for the host server (not part of the plug-ins): a text shown on the form. */
public class LabelField extends Field {

    private final String text;

    public LabelField( String key, String label, String text ) {
        super( key, label );
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
