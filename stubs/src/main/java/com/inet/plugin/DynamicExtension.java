package com.inet.plugin;

import java.util.List;

/** Stand-in for the host server (not part of the plug-ins): the current extensions of one type. */
public class DynamicExtension<T> {

    private final Class<T> type;

    public DynamicExtension( Class<T> type ) {
        this.type = type;
    }

    public List<T> get() {
        return DynamicExtensionManager.getInstance().get( type );
    }
}
