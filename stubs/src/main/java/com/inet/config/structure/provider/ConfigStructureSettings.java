package com.inet.config.structure.provider;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;

/**
 * Stand-in for the host server (not part of the plug-ins): the values of a configuration page: the changed values the user entered, over the current configuration, and the
 * values that the providers save.
 */
public class ConfigStructureSettings {

    private final Map<String, String> changed;

    private final Map<String, String> saved = new LinkedHashMap<>();

    public ConfigStructureSettings( Map<String, String> changed ) {
        this.changed = changed;
    }

    public String getValue( String key ) {
        if( changed.containsKey( key ) ) {
            return changed.get( key );
        }
        return ConfigurationManager.getInstance().getCurrent().get( key );
    }

    public String getValue( ConfigKey key ) {
        if( changed.containsKey( key.getKey() ) ) {
            return changed.get( key.getKey() );
        }
        return ConfigurationManager.getInstance().getCurrent().get( key );
    }

    /** @return the value of the key read as JSON of the type, null when there is none */
    public <T> T getValue( ConfigKey key, Class<T> type ) {
        String value = getValue( key );
        return value == null ? null : new Json().fromJson( value, type );
    }

    /** @return the value the user entered for the key read as JSON of the type, null when it is unchanged */
    public <T> T getChangedValue( ConfigKey key, Class<T> type ) {
        String value = changed.get( key.getKey() );
        return value == null ? null : new Json().fromJson( value, type );
    }

    /** @return the values the user entered */
    public Properties getValues() {
        Properties values = new Properties();
        changed.forEach( ( key, value ) -> {
            if( value != null ) {
                values.setProperty( key, value );
            }
        } );
        return values;
    }

    /** @return the value the user entered for the key, or null when it is unchanged */
    public String getChangedValue( String key ) {
        return changed.get( key );
    }

    public void save( String key, String value ) {
        saved.put( key, value );
    }

    public void save( ConfigKey key, String value ) {
        save( key.getKey(), value );
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    /** Host part: the values to store. */
    public Map<String, String> getSaved() {
        return saved;
    }
}
