package com.inet.plugin;

/** Stand-in for the host server (not part of the plug-ins): the interface the host calls on each plug-in. */
public interface ServerPlugin {
    void registerExtension( ServerPluginManager spm );

    default void registerHelp( HelpProviderContainer container ) {
    }

    void init( ServerPluginManager spm );

    default void reset() {
    }

    default void restart() {
    }
}
