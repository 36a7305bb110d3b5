package com.inet.plugin;

/** Stand-in for the host server (not part of the plug-ins): a piece of work that runs when a plug-in is loaded. */
public abstract class Executable {
    public abstract void execute();
}
