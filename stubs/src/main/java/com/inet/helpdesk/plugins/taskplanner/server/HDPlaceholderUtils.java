package com.inet.helpdesk.plugins.taskplanner.server;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host server (not part of the plug-ins): helpers for the ticket placeholders of task planner actions. */
public class HDPlaceholderUtils {

    /** @return the ticket ids of a resolved placeholder value: numbers separated by commas, semicolons or white space */
    public static List<Integer> getTicketIds( String value ) {
        List<Integer> ids = new ArrayList<>();
        for( String part : value.split( "[,;\\s]+" ) ) {
            if( !part.isEmpty() ) {
                ids.add( Integer.valueOf( part ) );
            }
        }
        return ids;
    }
}
