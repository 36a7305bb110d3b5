package com.inet.setupwizard.api;

import com.inet.config.ConfigurationManager;
import com.inet.shared.utils.Version;

/**
 * Stand-in for the host server (not part of the plug-ins): a setup step that runs without user input, once per migration
 * version. The stand-in's setup wizard keeps one version for all plug-ins: the version the installation was last migrated
 * to, in the configuration under {@link #MIGRATED_VERSION_KEY} (none: a new installation); after a run it records
 * {@link #HOST_VERSION}.
 * @param <C> the type of the step's configuration
 */
public abstract class AutoSetupStep<C> extends SetupStep<C> {

    /** Host part: the configuration key of the version the installation was last migrated to */
    public static final String MIGRATED_VERSION_KEY = "setupwizard.migratedversion";

    /** Host part: the version of the host stand-in, that of the plug-ins it carries */
    public static final String HOST_VERSION = "26.10";

    /** @return the version from which on the step is needed: it runs if the installation was migrated to a lower one; null to run whenever it has pending tasks */
    public Version getMigrationVersion() {
        return null;
    }

    /** @return the version up to which the plug-in was migrated, null if unknown */
    protected Version getLastMigratedVersionOf( String pluginId ) {
        String version = ConfigurationManager.getInstance().getCurrent().get( MIGRATED_VERSION_KEY );
        return version == null ? null : new Version( version );
    }

    /** @return the listener for the progress of the running step */
    protected Object getStepExecutionProgressListener() {
        return null;
    }

    /** Host part: @return true if the setup wizard runs the step: it has pending tasks and is needed since the last migration */
    public boolean isDue() {
        Version version = getMigrationVersion();
        Version last = getLastMigratedVersionOf( null );
        return hasPendingTasks() && (version == null || last == null || version.isHigherThan( last ));
    }
}
