package com.inet.config.structure.model;

/** Stand-in for the host server (not part of the plug-ins): a button on a configuration page, e.g. to add a row to a list. */
public record ConfigAction( String key, String label ) {
}
