package com.inet.plugin.ai.server.coworkbot;

import javax.annotation.Nullable;

/**
 * Command Implementation of ai bot commands.
 */
public class AiCommand {

    private String providerName;

    private String text;

    /**
     * Creates a new instance
     *
     * @param providerName The name of the provider to use
     * @param text         The text of the request to send
     */
    public AiCommand( String providerName, String text ) {
        this.providerName = providerName;
        this.text = text;
    }

    /**
     * The name of the provider to use
     *
     * @return String
     */
    public String getProviderName() {
        return providerName;
    }

    /**
     * The text of the request to send
     *
     * @return String
     */
    public String getText() {
        return text;
    }

    /**
     * Parses the text
     *
     * @param text to parser
     * @return the AiCommand or null if the format is wrong
     */
    static @Nullable AiCommand parse( String text ) {
        // The provider name stays "" for "ai " commands, and callers read "" as "use the default
        // provider". Prefixes match case-sensitively and need the trailing space, so "ai" alone
        // returns null.
        String model = "";
        String message = "";
        if( text.startsWith( "ai " ) ) {
            message = text.substring( 3 );
        } else if( text.startsWith( "aispecific " ) ) {
            // 11 is the length of "aispecific ". Input "aispecific local hello world" gives
            // provider "local" and text "hello world"; input "aispecific local" gives text "".
            String remaining = text.substring( 11 );
            String[] split = remaining.split( " ", 2 );
            if( split.length > 0 ) {
                model = split[0];
                if( split.length > 1 ) {
                    message = split[1];
                }
            }
        } else {
            return null;
        }

        return new AiCommand( model, message );
    }
}
