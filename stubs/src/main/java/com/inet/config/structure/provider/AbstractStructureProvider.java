package com.inet.config.structure.provider;

import java.util.Collection;
import java.util.List;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;

/** Stand-in for the host server (not part of the plug-ins): base of the plug-ins' configuration providers with helpers to add properties. */
public abstract class AbstractStructureProvider implements ConfigStructureProvider {

    public AbstractStructureProvider() {
    }

    public AbstractStructureProvider( String bundleName ) {
    }

    /** @return the translated text of a key; without a bundle, the key */
    protected String translate( ConfigStructureSettings settings, String key ) {
        return key;
    }

    protected void addTo( Collection<? super ConfigProperty> addHere, ConfigKey key, ConfigStructureSettings settings ) {
        addTo( addHere, key, key.getType() == Boolean.class ? "Boolean" : "SimpleText", settings );
    }

    protected void addTo( Collection<? super ConfigProperty> addHere, ConfigKey key, String type, ConfigStructureSettings settings ) {
        addTo( addHere, key.getKey(), type, settings.getValue( key ), settings );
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
