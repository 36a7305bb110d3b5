package com.inet.plugin.ai.setup;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Migration step to update manually selected AI providers.
 */
public class ProviderSelectionMigrationStep extends AutoSetupStep<EmptyStepConfig> {

    /**
     * The definition of the ProviderSelectionMigrationStep.
     */
    public static final StepKey migrationKey = new StepKey( "AIProviderSelectionMigrationSetupStep" );

    /**
     * {@inheritDoc}
     */
    @Override
    public StepKey stepKey() {
        return migrationKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStepDisplayName() {
        return AIServerPlugin.MSG.getMsg( "ai.migrateDefaultProviderSelections" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPendingTasks() {
        // Pending work exists only if at least one feature's usedefaultprovider flag parses as
        // true. This key list must match the one in migrateSelections.
        return hasUsedDefaultProvider( ConfigurationManager.getInstance().getCurrent() );
    }

    /**
     * Sets the manual provider of every AI feature that uses the default provider to the default selection.
     *
     * @param stepConfig the step configuration
     * @param resolvedProperties the resolved properties
     * @throws StepExecutionException if the step fails
     */
    public void migrateSelections( EmptyStepConfig stepConfig, Map<String, String> resolvedProperties ) throws StepExecutionException {
        // Each feature is handled on its own. The usage flag is left as it is, so a second run
        // writes the same __DEFAULT__ value again.
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        setManualProviderDefault( current, "ai.ticketlist.suggest.usedefaultprovider", "ai.ticketlist.suggest.manualprovider" );
        setManualProviderDefault( current, "ai.ticketlist.summarize.usedefaultprovider", "ai.ticketlist.summarize.manualprovider" );
        setManualProviderDefault( current, "ai.ticketlist.rewrite.usedefaultprovider", "ai.ticketlist.rewrite.manualprovider" );
        setManualProviderDefault( current, "ai.ticketlist.kbentry.usedefaultprovider", "ai.ticketlist.kbentry.manualprovider" );
        setManualProviderDefault( current, "ai.adhoc.usedefaultprovider", "ai.adhoc.manualprovider" );
        setManualProviderDefault( current, "ai.translations.usedefaultprovider", "ai.translations.manualprovider" );
        // Keep this list in step with hasUsedDefaultProvider, or a feature could trigger the step
        // without being migrated, or be migrated without triggering it.
        setManualProviderDefault( current, "help.ai.search.usedefaultprovider", "help.ai.search.manualprovider" );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SetupStepPriority getPriority() {
        // One above TaskPlannerActionMigrationStep, which uses 7984.
        return new SetupStepPriority( 7985 );
    }

    /**
     * Returns the message shown while this step is executed.
     *
     * @param stepConfig the step configuration
     * @return the info message getter
     */
    public InfoMessageGetter infoMessage( EmptyStepConfig stepConfig ) {
        return () -> AIServerPlugin.MSG.getMsg( "ai.migrateDefaultProviderSelections" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable Version getMigrationVersion() {
        // Fixed migration version, independent of any other plugin's migrated version.
        return new Version( "26.4.0" );
    }

    /**
     * Check if the configuration holds a "default" provider setting.
     *
     * @param configuration The configuration.
     * @return true if the use default provider setting is set to true for any AI feature, false otherwise.
     */
    private boolean hasUsedDefaultProvider( Configuration configuration ) {
        return isUsingDefaultProvider( configuration, "ai.ticketlist.suggest.usedefaultprovider" )
               || isUsingDefaultProvider( configuration, "ai.ticketlist.summarize.usedefaultprovider" )
               || isUsingDefaultProvider( configuration, "ai.ticketlist.rewrite.usedefaultprovider" )
               || isUsingDefaultProvider( configuration, "ai.ticketlist.kbentry.usedefaultprovider" )
               || isUsingDefaultProvider( configuration, "ai.adhoc.usedefaultprovider" )
               || isUsingDefaultProvider( configuration, "ai.translations.usedefaultprovider" )
               || isUsingDefaultProvider( configuration, "help.ai.search.usedefaultprovider" );
    }

    /**
     * Check if a property in the AI settings enables the use of the default AI provider.
     *
     * @param configuration The configuration to read from.
     * @param key The property key.
     * @return true if the property is true, false otherwise
     */
    private boolean isUsingDefaultProvider( Configuration configuration, String key ) {
        String value = configuration.get( key );
        // Boolean.parseBoolean accepts only "true", ignoring case. Values such as "1" or "yes"
        // count as false.
        return value != null && Boolean.parseBoolean( value );
    }

    /**
     * Set the manual provider property of a feature to __DEFAULT__, if the use default setting is true.
     *
     * @param configuration The configuration to read from.
     * @param usageKey The key of the feature's used default behaviour settings property.
     * @param manualProviderKey The key of the feature's manually selected AI provider setting.
     */
    private void setManualProviderDefault( Configuration configuration, String usageKey, String manualProviderKey ) {
        String value = configuration.get( usageKey );
        if( value != null && Boolean.parseBoolean( value ) ) {
            // The flag test matches isUsingDefaultProvider, so exactly the features counted as
            // pending get the __DEFAULT__ selection.
            configuration.put( manualProviderKey, "__DEFAULT__");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration ) {
        return infoMessage( (EmptyStepConfig)configuration );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( EmptyStepConfig configuration, Map map ) throws StepExecutionException {
        migrateSelections( (EmptyStepConfig)configuration, map );
    }

}
