package com.inet.config;

/** Stand-in for the host server (not part of the plug-ins): a change of the configuration. */
public class ConfigurationChangeEvent {

    /** type of a modification of values */
    public static final int MODIFIED = 2;

    private final Configuration configuration;

    private final int type;

    public ConfigurationChangeEvent( Configuration configuration, int type ) {
        this.configuration = configuration;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public Configuration getChangedConfiguration() {
        return configuration;
    }
}
