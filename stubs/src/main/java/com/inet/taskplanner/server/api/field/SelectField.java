package com.inet.taskplanner.server.api.field;

import java.util.List;

import com.inet.config.structure.model.LocalizedKey;

/** Stand-in for the host server (not part of the plug-ins): a choice from a fixed list. */
public class SelectField extends Field {

    @SuppressWarnings( "rawtypes" )
    private final List<? extends LocalizedKey> options;

    @SuppressWarnings( "rawtypes" )
    public SelectField( String key, String label, List<? extends LocalizedKey> options ) {
        super( key, label );
        this.options = options;
    }

    @SuppressWarnings( "rawtypes" )
    public List<? extends LocalizedKey> getOptions() {
        return options;
    }
}
