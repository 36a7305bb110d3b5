package com.inet.config.structure.model;

/** Stand-in for the host server (not part of the plug-ins): a value with its display text. */
public class LocalizedKey<K> {

    private final K key;

    private final String displayName;

    public LocalizedKey( K key, String displayName ) {
        this.key = key;
        this.displayName = displayName;
    }

    public K getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }
}
