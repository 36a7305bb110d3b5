package com.inet.taskplanner.server.api.field;

/** Stand-in for the host server (not part of the plug-ins): a multi-line text input. */
public class TextAreaField extends Field {

    public TextAreaField( String key, String label ) {
        super( key, label );
    }
}
