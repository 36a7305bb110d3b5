package com.inet.config.structure;

/** Stand-in for the host server (not part of the plug-ins): the configuration pages. */
public class ConfigStructure {

    /** What the host does with a value after a provider's save: store it, or nothing. */
    public enum SaveState {
        SAVE, NONE
    }
}
