package com.inet.config.structure.model;

/** Stand-in for the host server (not part of the plug-ins): a group of configuration categories. */
public record ConfigGroup( int position, String key, String label, String icon ) {
}
