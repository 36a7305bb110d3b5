package com.inet.remote.gui;

import com.inet.plugin.ServerPluginManager;

import java.util.List;

/**
 * Stand-in for the host's manager of the remote GUI modules.
 */
public class ModuleManager {

    /**
     * @return the registered modules
     */
    public List<IModule> getModules() {
        return ServerPluginManager.getInstance().get( IModule.class );
    }
}
