package com.inet.config;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host server (not part of the plug-ins): the settings held in memory; a change is handed to the change listeners. */
public class Configuration {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String get( String key ) {
        return values.get( key );
    }

    public String get( String key, String defaultValue ) {
        String value = values.get( key );
        return value == null ? defaultValue : value;
    }

    public String get( ConfigKey key ) {
        return get( key.getKey(), key.getDefault() );
    }

    public Object getValue( ConfigKey key ) {
        return get( key );
    }

    /** Sets a value; null removes it. */
    public void put( String key, String value ) {
        putAll( java.util.Collections.singletonMap( key, value ) );
    }

    /** Host part: sets several values and then tells the listeners once. */
    public void putAll( Map<String, String> changes ) {
        Set<String> changed = new HashSet<>();
        for( Map.Entry<String, String> entry : changes.entrySet() ) {
            String old = entry.getValue() == null ? values.remove( entry.getKey() ) : values.put( entry.getKey(), entry.getValue() );
            if( !java.util.Objects.equals( old, entry.getValue() ) ) {
                changed.add( entry.getKey() );
            }
        }
        if( !changed.isEmpty() ) {
            ConfigurationManager.getInstance().fireChanged( new ConfigurationModificationEvent( this, changed ) );
        }
    }
}
