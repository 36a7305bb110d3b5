package com.inet.config;

/** Stand-in for the host server (not part of the plug-ins): the key of a setting with its default value and type. */
public class ConfigKey {

    private final String key;

    private final String defaultValue;

    private final Class<?> type;

    public ConfigKey( String key ) {
        this( key, null, String.class );
    }

    public ConfigKey( String key, String defaultValue, Class<?> type ) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getDefault() {
        return defaultValue;
    }

    public Class<?> getType() {
        return type;
    }

    /** @return the current value, converted to the key's type */
    public <T> T getCurrent() {
        return new ConfigValue<T>( this ).get();
    }

    @Override
    public String toString() {
        return key;
    }
}
