package com.inet.config;

/** Stand-in for the host server (not part of the plug-ins): the current value of a setting, converted to its type. */
public class ConfigValue<T> {

    private final ConfigKey key;

    public ConfigValue( ConfigKey key ) {
        this.key = key;
    }

    @SuppressWarnings( "unchecked" )
    public T get() {
        String value = ConfigurationManager.getInstance().getCurrent().get( key );
        Class<?> type = key.getType();
        if( value == null || type == String.class || type == null ) {
            return (T)value;
        }
        if( type == Boolean.class ) {
            return (T)Boolean.valueOf( value );
        }
        if( type == Integer.class ) {
            return (T)Integer.valueOf( value.trim() );
        }
        if( type == Long.class ) {
            return (T)Long.valueOf( value.trim() );
        }
        if( type == java.util.Map.class || type == java.util.List.class ) {
            return (T)new com.inet.lib.json.Json().fromJson( value, type );
        }
        return (T)value;
    }
}
