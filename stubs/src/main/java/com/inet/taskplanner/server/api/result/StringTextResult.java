package com.inet.taskplanner.server.api.result;

/** Stand-in for the host server (not part of the plug-ins): a text result held as a string. */
public class StringTextResult implements TextResult {

    private final String text;

    private final String mimeType;

    public StringTextResult( String text, String mimeType ) {
        this.text = text;
        this.mimeType = mimeType;
    }

    @Override
    public String getText() {
        return text;
    }

    public String getMimeType() {
        return mimeType;
    }
}
