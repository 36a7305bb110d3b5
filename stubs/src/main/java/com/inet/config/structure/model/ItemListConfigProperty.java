package com.inet.config.structure.model;

/** Stand-in for the host server (not part of the plug-ins): a property whose value is a list of rows, each added by one of the row actions. */
public class ItemListConfigProperty extends ConfigProperty {

    private final Object rows;

    private final ConfigRowAction[] rowActions;

    private boolean manuallySortable;

    public ItemListConfigProperty( int position, String key, String type, Object rows, String addLabel, ConfigRowAction[] rowActions ) {
        super( position, key, type, addLabel, null, null, null );
        this.rows = rows;
        this.rowActions = rowActions;
    }

    public void setManuallySortable( boolean sortable ) {
        manuallySortable = sortable;
    }
}
