package com.inet.remote.gui;

/**
 * Stand-in for the host's manager of the remote GUI modules.
 */
public class ModuleManager {
}
