package com.inet.plugin;

import java.net.URL;

/** Stand-in for the host server (not part of the plug-ins): an extension that is found by its name. */
public interface NamedExtension {
    String getExtensionName();

    /** The icon the host shows for the extension; none by default. */
    default URL getIconURL() {
        return null;
    }

    /** The name the host shows for the extension; its extension name by default. */
    default String extensionDisplayName() {
        return getExtensionName();
    }

    /** The description the host shows for the extension; none by default. */
    default String extensionDescription() {
        return null;
    }
}
