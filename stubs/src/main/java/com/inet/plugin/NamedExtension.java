package com.inet.plugin;

/** Stand-in for the host server (not part of the plug-ins): an extension that is found by its name. */
public interface NamedExtension {
    String getExtensionName();
}
