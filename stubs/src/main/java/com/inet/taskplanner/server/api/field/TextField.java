package com.inet.taskplanner.server.api.field;

/** Stand-in for the host server (not part of the plug-ins): a one-line text input. */
public class TextField extends Field {

    public TextField( String key, String label ) {
        super( key, label );
    }
}
