package com.inet.shared.plugins.theme.server;

import java.net.URL;

/**
 * Stand-in for the host server (not part of the plug-ins): a style resource a plug-in adds to a theme.
 */
public class ThemeResource {

    private final String pluginId;

    private final URL resource;

    public ThemeResource( String pluginId, URL resource ) {
        this.pluginId = pluginId;
        this.resource = resource;
    }
}
