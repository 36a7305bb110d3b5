package com.inet.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Stand-in for the host server (not part of the plug-ins): a named event log; the entries are kept in memory.
 * @param <T> the type of the events
 */
public class EventLog<T> {

    private static final Map<String, EventLog<?>> LOGS = new ConcurrentHashMap<>();

    private final List<List<Object>> entries = new ArrayList<>();

    /** @return the event log of the name */
    @SuppressWarnings( "unchecked" )
    public static <T> EventLog<T> register( String name ) {
        return (EventLog<T>)LOGS.computeIfAbsent( name, n -> new EventLog<>() );
    }

    /**
     * Writes an entry.
     * @param type the event
     * @param user the acting account, may be null
     * @param message the message
     * @param values the data, then the further columns of the entry
     */
    public void log( T type, UserAccount user, String message, Object... values ) {
        List<Object> entry = new ArrayList<>( List.of( System.currentTimeMillis(), String.valueOf( type ), user == null ? "" : user.getDisplayName(), String.valueOf( message ) ) );
        entry.addAll( Arrays.asList( values == null ? new Object[] { null } : values ) );
        if( entry.size() > 5 ) {
            // the descriptions count the further columns from 6; no column is shown at 5
            entry.add( 5, null );
        }
        synchronized( entries ) {
            entries.add( entry );
        }
    }

    /** Host part: the entries written so far, each as [time (ms), type, user, message, data, none, further columns…], as the event log descriptions count them. */
    public List<List<Object>> getEntries() {
        synchronized( entries ) {
            return new ArrayList<>( entries );
        }
    }
}
