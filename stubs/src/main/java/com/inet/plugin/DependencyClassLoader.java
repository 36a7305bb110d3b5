package com.inet.plugin;

/** Stand-in for the host server (not part of the plug-ins): the class loader of one plug-in. This host loads all plug-ins with one class loader, so none is of this type. */
public abstract class DependencyClassLoader extends ClassLoader {

    public abstract String getPluginId();
}
