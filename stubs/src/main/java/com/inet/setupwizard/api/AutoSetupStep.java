package com.inet.setupwizard.api;

import com.inet.shared.utils.Version;

/**
 * Stand-in for the host server (not part of the plug-ins): a setup step that runs without user input, once per migration
 * version. The stand-in keeps no record of earlier migrations.
 * @param <C> the type of the step's configuration
 */
public abstract class AutoSetupStep<C> extends SetupStep<C> {

    /** @return the version from which on the step applies, null if it does not apply */
    public Version getMigrationVersion() {
        return null;
    }

    /** @return the version up to which the plug-in was migrated, null if unknown */
    protected Version getLastMigratedVersionOf( String pluginId ) {
        return null;
    }

    /** @return the listener for the progress of the running step */
    protected Object getStepExecutionProgressListener() {
        return null;
    }
}
