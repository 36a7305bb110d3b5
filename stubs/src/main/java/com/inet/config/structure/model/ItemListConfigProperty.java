package com.inet.config.structure.model;

import java.util.ArrayList;
import java.util.HashMap;

import com.inet.lib.json.Json;

/** Stand-in for the host server (not part of the plug-ins): a property whose value is a list of rows, edited through row actions. */
public class ItemListConfigProperty extends ConfigProperty {

    private final ConfigRowAction[] rowActions;

    private boolean manuallySortable;

    public ItemListConfigProperty( int position, String key, String type, ArrayList<HashMap<String, String>> rows, String label, ConfigRowAction[] rowActions ) {
        super( position, key, type, label, new Json().toJson( rows ), null, null );
        this.rowActions = rowActions;
    }

    public void setManuallySortable( boolean sortable ) {
        this.manuallySortable = sortable;
    }
}
