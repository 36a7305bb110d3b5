package com.inet.config.structure.model;

/** Stand-in for the host server (not part of the plug-ins): a configuration category (one page). */
public record ConfigCategory( int position, String key, String label, String helpKey ) {
}
