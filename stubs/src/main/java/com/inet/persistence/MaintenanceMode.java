package com.inet.persistence;

/** Stand-in for the host server (not part of the plug-ins): the maintenance state of the persistence; this host is never in maintenance. */
public enum MaintenanceMode {
    NONE, MAINTENANCE;

    public static MaintenanceMode getState() {
        return NONE;
    }
}
