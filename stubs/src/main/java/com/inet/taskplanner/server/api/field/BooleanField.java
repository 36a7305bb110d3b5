package com.inet.taskplanner.server.api.field;

/** Stand-in for the host server (not part of the plug-ins): a check box. */
public class BooleanField extends Field {

    public BooleanField( String key, String label ) {
        super( key, label );
    }

    public BooleanField( String key, String label, String description ) {
        super( key, label );
    }
}
