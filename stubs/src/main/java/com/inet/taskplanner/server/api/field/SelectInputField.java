package com.inet.taskplanner.server.api.field;

/** Stand-in for the host server (not part of the plug-ins): a choice from a list that a TaskFieldListGenerator fills; the chosen label comes back as property "key.display". */
public class SelectInputField extends Field {

    private final int maxEntries;

    private boolean allowCustomValues;

    private String display;

    public SelectInputField( String key, String label, int maxEntries ) {
        super( key, label );
        this.maxEntries = maxEntries;
    }

    public void setAllowCustomValues( boolean allowCustomValues ) {
        this.allowCustomValues = allowCustomValues;
    }

    public void setDisplay( String display ) {
        this.display = display;
    }
}
