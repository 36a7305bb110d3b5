package com.inet.config;

/** Stand-in for the host server (not part of the plug-ins): is told of configuration changes. */
public interface ConfigurationChangeListener {
    void configurationChanged( ConfigurationChangeEvent event );
}
