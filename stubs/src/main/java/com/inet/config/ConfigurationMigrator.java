package com.inet.config;

/** Stand-in for the host server (not part of the plug-ins): converts old settings of a configuration. */
public interface ConfigurationMigrator {
    void migrate( Configuration configuration );
}
