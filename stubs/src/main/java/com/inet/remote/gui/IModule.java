package com.inet.remote.gui;

/**
 * Stand-in for the host's remote GUI module: an application entry of the remote GUI.
 */
public interface IModule {

    /**
     * @return the name of the module
     */
    String getName();

    /**
     * @return the path of the module below the server root
     */
    String getPath();
}
