package com.inet.taskplanner.server.api.field;

/** Stand-in for the host server (not part of the plug-ins): a table input; its value is the JSON of the rows, each an array of the column values. */
public class TableField extends Field {

    private final String[] columns;

    public TableField( String key, String label, String[] columns ) {
        super( key, label );
        this.columns = columns;
    }

    public String[] getColumns() {
        return columns;
    }
}
