package com.inet.config.structure.provider;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.lib.json.Json;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;

/** Stand-in for the host server (not part of the plug-ins): base of the plug-ins' configuration providers with helpers to add properties. */
public abstract class AbstractStructureProvider implements ConfigStructureProvider {

    public AbstractStructureProvider() {
    }

    public AbstractStructureProvider( String bundleName ) {
    }

    /** @return the translated text of a key; without a bundle, the key followed by the arguments, if any */
    protected String translate( ConfigStructureSettings settings, String key, Object... args ) {
        return args.length == 0 ? key : key + ": " + Arrays.stream( args ).map( String::valueOf ).collect( Collectors.joining( ", " ) );
    }

    /** Adds a table property whose value is the JSON of the rows. */
    protected void addTableTo( Collection<? super ConfigProperty> addHere, String key, String type, ConfigStructureSettings settings, List<String[]> rows,
                               ConfigAction[] actions, ConfigProperty[] headers ) {
        addHere.add( new ConfigProperty( addHere.size(), key, type, translate( settings, key ), new Json().toJson( rows ), null, null ) );
    }

    protected void addTo( Collection<? super ConfigProperty> addHere, ConfigKey key, ConfigStructureSettings settings ) {
        addTo( addHere, key, key.getType() == Boolean.class ? "Boolean" : "SimpleText", settings );
    }

    protected void addTo( Collection<? super ConfigProperty> addHere, ConfigKey key, String type, ConfigStructureSettings settings ) {
        addTo( addHere, key.getKey(), type, settings.getValue( key ), settings );
    }

    /** Adds a property of the given type; its value is the stored one, else the given default. */
    protected void addTo( Collection<? super ConfigProperty> addHere, ConfigKey key, String type, ConfigStructureSettings settings, String defaultValue ) {
        String value = settings.getValue( key );
        addTo( addHere, key.getKey(), type, value != null ? value : defaultValue, settings );
    }

    protected void addTo( Collection<? super ConfigProperty> addHere, String key, String type, String value, ConfigStructureSettings settings ) {
        addHere.add( new ConfigProperty( addHere.size(), key, type, translate( settings, key ), value, null, null ) );
    }

    protected void addBooleanTo( Collection<? super ConfigProperty> addHere, ConfigKey key, ConfigStructureSettings settings ) {
        addHere.add( new BooleanConfigProperty( addHere.size(), key.getKey(), "Boolean", translate( settings, key.getKey() ), null, null, settings.getValue( key ) ) );
    }

    @SuppressWarnings( "rawtypes" )
    protected void addSelectTo( Collection<? super ConfigProperty> addHere, ConfigKey key, ConfigStructureSettings settings, List<? extends LocalizedKey> options ) {
        addSelectTo( addHere, key, settings.getValue( key ), settings, options );
    }

    @SuppressWarnings( "rawtypes" )
    protected void addSelectTo( Collection<? super ConfigProperty> addHere, ConfigKey key, String value, ConfigStructureSettings settings, List<? extends LocalizedKey> options ) {
        addHere.add( new SelectConfigProperty( addHere.size(), key.getKey(), "Select", translate( settings, key.getKey() ), value, null, options ) );
    }
}
