package com.inet.config.structure.model;

import java.util.List;

/** Stand-in for the host server (not part of the plug-ins): a property chosen from a list. */
public class SelectConfigProperty extends ConfigProperty {

    private final List<? extends LocalizedKey> options;

    public SelectConfigProperty( int position, String key, String type, String label, String value, String placeholder, List<? extends LocalizedKey> options ) {
        super( position, key, type, label, value, placeholder, null );
        this.options = options;
    }

    public List<? extends LocalizedKey> getOptions() {
        return options;
    }
}
