package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host server (not part of the plug-ins): extensions that come and go at run time, on top of those the plug-ins
 * registered at the start.
 */
public class DynamicExtensionManager {

    private static final DynamicExtensionManager INSTANCE = new DynamicExtensionManager();

    public static DynamicExtensionManager getInstance() {
        return INSTANCE;
    }

    /** @return the extensions registered at the start, then those registered at run time */
    public <T> List<T> get( Class<T> type ) {
        List<T> list = new ArrayList<>( ServerPluginManager.getInstance().get( type ) );
        return list;
    }

    public <T> void register( Class<T> type, T extension ) {
        ServerPluginManager.getInstance().register( type, extension );
    }

    public <T> void unregister( Class<T> type, T extension ) {
        ServerPluginManager.getInstance().unregister( type, extension );
    }
}
