/*
 * Splits a bot command, given without its leading slash, into an optional provider name and the
 * prompt text.
 */
package com.inet.plugin.ai.coworkbot;

import javax.annotation.Nullable;

public class CommandParser {

    private String providerName;
    private String text;

    public CommandParser(String providerName, String text) {
        this.providerName = providerName;
        this.text = text;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns null unless the text starts with "ai " or "aispecific ", and the check is
     * case-sensitive. Example: "aispecific local sum up" gives provider "local" and text "sum up";
     * "ai hi" gives provider "" and text "hi"; "aispecific local" leaves the text empty.
     */
    @Nullable
    static CommandParser parse(String messageText) {
        String providerName = "";
        String text = "";
        if( messageText.startsWith( "ai " )) {
            text = messageText.substring( 3 );
        } else if( messageText.startsWith( "aispecific " )) {
            String[] parts = messageText.substring( "aispecific ".length() ).split( " ", 2);
            if( parts.length > 0) {
                providerName = parts[0];
                if( parts.length > 1 ) {
                    text = parts[1];
                }
            }
        } else {
            return null;
        }
        return new CommandParser( providerName, text );
    }
}
