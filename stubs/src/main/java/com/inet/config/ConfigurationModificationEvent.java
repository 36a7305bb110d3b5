package com.inet.config;

import java.util.Set;

/** Stand-in for the host server (not part of the plug-ins): values of the configuration were modified. */
public class ConfigurationModificationEvent extends ConfigurationChangeEvent {

    private final Set<String> changedKeys;

    public ConfigurationModificationEvent( Configuration configuration, Set<String> changedKeys ) {
        super( configuration, MODIFIED );
        this.changedKeys = changedKeys;
    }

    public Set<String> getChangedKeys() {
        return changedKeys;
    }
}
