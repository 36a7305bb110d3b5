package com.inet.taskplanner.server.api.action;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.inet.taskplanner.server.api.job.JobResultContainer;

/** Stand-in for the host server (not part of the plug-ins): replaces placeholders "[key]" in a text with the values that the jobs gave; unknown ones stay. */
public class PlaceholderResolver {

    private final String text;

    private final Map<String, Object> values = new HashMap<>();

    public PlaceholderResolver( String text ) {
        this.text = text;
    }

    public PlaceholderResolver addMetaData( Map<String, ?> metaData ) {
        if( metaData != null ) {
            values.putAll( metaData );
        }
        return this;
    }

    public PlaceholderResolver addMetaData( List<JobResultContainer> results ) {
        if( results != null ) {
            for( JobResultContainer result : results ) {
                addMetaData( result.getMetaData() );
            }
        }
        return this;
    }

    public String resolve() {
        if( text == null ) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        int pos = 0;
        while( pos < text.length() ) {
            int open = text.indexOf( '[', pos );
            int close = open < 0 ? -1 : text.indexOf( ']', open );
            if( close < 0 ) {
                out.append( text, pos, text.length() );
                break;
            }
            String key = text.substring( open + 1, close );
            out.append( text, pos, open );
            out.append( values.containsKey( key ) ? String.valueOf( values.get( key ) ) : text.substring( open, close + 1 ) );
            pos = close + 1;
        }
        return out.toString();
    }
}
