package com.inet.setupwizard.api;

import java.util.Map;

/**
 * Stand-in for the host server (not part of the plug-ins): one step of the setup wizard, registered as extension.
 * @param <C> the type of the step's configuration
 */
public abstract class SetupStep<C> {

    public abstract StepKey stepKey();

    public abstract String getStepDisplayName();

    /** @return true if the step has work to do */
    public abstract boolean hasPendingTasks();

    public abstract void execute( C config, Map<String, String> bundleOverrides ) throws StepExecutionException;

    public abstract SetupStepPriority getPriority();

    public abstract InfoMessageGetter getExecutionInfoMessage( C config );
}
