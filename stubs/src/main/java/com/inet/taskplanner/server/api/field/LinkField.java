package com.inet.taskplanner.server.api.field;

/** Stand-in for the host server (not part of the plug-ins): a link shown on the form. */
public class LinkField extends Field {

    private final String url;

    private final String text;

    public LinkField( String key, String label, String url, String text ) {
        super( key, label );
        this.url = url;
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }
}
