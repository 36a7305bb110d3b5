/*
 * Each check reads the page value through the settings and, when it fails, appends an Invalid
 * message naming the key; a blank or missing value passes every check but checkNotEmpty.
 */
package com.inet.config.structure.provider;

import java.net.URI;
import java.util.ArrayList;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;

/** Stand-in for the host server (not part of the plug-ins): common checks of the values on a configuration page. */
public class ConfigValidator {

    private final ConfigStructureSettings settings;

    private final ArrayList<ConfigValidationMsg> messages;

    public ConfigValidator( ArrayList<ConfigValidationMsg> messages, ConfigStructureSettings settings ) {
        this.settings = settings;
        this.messages = messages;
    }

    public void checkNotEmpty( String key ) {
        String value = settings.getValue( key );
        if( value == null || value.isBlank() ) {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, "empty", key ) );
        }
    }

    public void validateHttpURL( ConfigKey key ) {
        String value = settings.getValue( key.getKey() );
        if( value == null || value.isBlank() ) {
            return;
        }
        try {
            String scheme = new URI( value.trim() ).getScheme();
            if( scheme == null || !scheme.startsWith( "http" ) ) {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, "nohttpurl", key ) );
            }
        } catch( Exception e ) {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, "invalidurl", key ) );
        }
    }

    public void validateNumberRange( ConfigKey key, long min, long max ) {
        validateNumberRange( key.getKey(), settings.getValue( key.getKey() ), min, max );
    }

    public void validateNumberRange( String key, String value, long min, long max ) {
        if( value == null || value.isBlank() ) {
            return;
        }
        try {
            long number = Long.parseLong( value.trim() );
            if( number < min || number > max ) {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, "outofrange", key ) );
            }
        } catch( NumberFormatException e ) {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, "nonumber", key ) );
        }
    }
}
