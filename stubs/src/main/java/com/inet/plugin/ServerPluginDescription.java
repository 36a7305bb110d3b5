package com.inet.plugin;

import java.net.URL;
import java.util.Locale;

/** Stand-in for the host server (not part of the plug-ins): the description of a loaded plug-in, read from its {@link PluginInfo}. */
public class ServerPluginDescription {

    private final ServerPlugin plugin;

    private final PluginInfo info;

    public ServerPluginDescription( ServerPlugin plugin ) {
        this.plugin = plugin;
        this.info = plugin.getClass().getAnnotation( PluginInfo.class );
    }

    public String getId() {
        return info.id();
    }

    /** @return the display text for the key; the host reads it from the plug-in's bundle, here the plug-in id */
    public String getDisplayName( String key, Locale locale ) {
        return info.id();
    }

    /** @return the description of the plug-in; the host reads it from the plug-in's bundle, here the plug-in id */
    public String getDescription( Locale locale ) {
        return info.id();
    }

    public URL getIcon() {
        return info.icon().isEmpty() ? null : getClassLoader().getResource( info.icon() );
    }

    public ClassLoader getClassLoader() {
        return plugin.getClass().getClassLoader();
    }

    public String[] getPackages() {
        return info.packages().isEmpty() ? new String[0] : info.packages().split( ";" );
    }

    public ServerPlugin getServerPlugin() {
        return plugin;
    }
}
