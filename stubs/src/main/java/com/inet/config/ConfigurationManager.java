package com.inet.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the host server (not part of the plug-ins): holds the current configuration, its change listeners and migrators. */
public class ConfigurationManager {

    private static ConfigurationManager instance = new ConfigurationManager();

    private final Configuration current = new Configuration();

    private final List<ConfigurationChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static ConfigurationManager getInstance() {
        return instance;
    }

    /** Host part: starts over with an empty configuration. */
    public static void reset() {
        instance = new ConfigurationManager();
    }

    public static boolean isHelpCenterMode() {
        return false;
    }

    public Configuration getCurrent() {
        return current;
    }

    public void addConfigurationChangeListener( ConfigurationChangeListener listener ) {
        listeners.add( listener );
    }

    /** The host runs a migrator on the current configuration as soon as it is added. */
    public void addConfigurationMigrator( ConfigurationMigrator migrator ) {
        migrator.migrate( current );
    }

    void fireChanged( ConfigurationChangeEvent event ) {
        for( ConfigurationChangeListener listener : listeners ) {
            listener.configurationChanged( event );
        }
    }
}
