package com.inet.search;

/** Stand-in for the host server (not part of the plug-ins): a tag of the index search with its display name. */
public class SearchTag {

    private final String tag;

    private final String displayName;

    public SearchTag( String tag, String displayName ) {
        this.tag = tag;
        this.displayName = displayName;
    }

    public String getTag() {
        return tag;
    }

    public String getDisplayName() {
        return displayName;
    }
}
