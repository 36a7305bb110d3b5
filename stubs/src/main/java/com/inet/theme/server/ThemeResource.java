package com.inet.theme.server;

import java.net.URL;

/** Stand-in for the host server (not part of the plug-ins): a style sheet source of a plug-in for the theme of an application. */
public class ThemeResource {

    private final int priority;

    private final String application;

    private final URL resource;

    public ThemeResource( int priority, String application, URL resource ) {
        this.priority = priority;
        this.application = application;
        this.resource = resource;
    }

    public ThemeResource( String application, URL resource ) {
        this( 0, application, resource );
    }

    public int getPriority() {
        return priority;
    }

    public String getApplication() {
        return application;
    }

    public URL getResource() {
        return resource;
    }
}
