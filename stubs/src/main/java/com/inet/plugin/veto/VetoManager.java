package com.inet.plugin.veto;

/** Stand-in for the host server (not part of the plug-ins): tells whether a veto (for example a running update) blocks the server; this host never has one. */
public class VetoManager {

    private static final VetoManager INSTANCE = new VetoManager();

    public static VetoManager getInstance() {
        return INSTANCE;
    }

    public boolean isCurrentlyVetoed() {
        return false;
    }
}
