package com.inet.remote.gui;

import com.inet.permissions.Permission;

import java.net.URL;

/**
 * Stand-in for the host's remote GUI module that is shown as an Angular application.
 */
public abstract class AngularModule implements IModule {

    /**
     * @return the description of the module
     */
    public abstract String getDescription();

    /**
     * @return the URL of the icon
     */
    public abstract String getIconUrl();

    /**
     * @param size the wanted size in pixels
     * @return the icon for the size
     */
    public abstract URL getBigIconUrl( int size );

    /**
     * @return true if the module is not listed for the current user
     */
    public boolean isInternal() {
        return false;
    }

    /**
     * @return true if a veto blocks the module
     */
    public boolean blockableByVeto() {
        return true;
    }

    /**
     * @param manager the module manager
     * @return the content of the module
     */
    public abstract Object getContent( ModuleManager manager );

    /**
     * @return the color of the module tile
     */
    public abstract String getColor();

    /**
     * @return the permission to use the module, null for none
     */
    public abstract Permission getRequiredPermission();

    /**
     * @return true if the module can run as root application
     */
    public boolean canRunAsRootApp() {
        return true;
    }
}
