package com.inet.helpdesk.core.ticketmanager;

import java.util.HashMap;
import java.util.Map;

import com.inet.id.GUID;

/** Stand-in for the host server (not part of the plug-ins): further arguments of a ticket change, by name. */
public class ExtensionArguments {

    /** Argument with the resource an action hands the ticket to. */
    public static final String EXTARG_RESOURCE_ACTION_EXTENSION_DATA = "resourceactionextensiondata";

    private final Map<String, Object> values = new HashMap<>();

    public static ExtensionArguments create() {
        return new ExtensionArguments();
    }

    public void put( String key, Object value ) {
        values.put( key, value );
    }

    public Object get( String key ) {
        return values.get( key );
    }

    /** The resource an action hands the ticket to. */
    public record ResourceActionExtensionData( GUID resource ) {

        public static ResourceActionExtensionData forAuthorizationOfTicket( GUID resource ) {
            return new ResourceActionExtensionData( resource );
        }
    }
}
