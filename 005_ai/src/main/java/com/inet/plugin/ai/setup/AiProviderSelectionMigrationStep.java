/*
 * Converts the older boolean "use default provider" flags of seven AI features into a provider
 * value. For each feature whose flag reads as true, "__DEFAULT__" is written into that feature's
 * paired manual provider key. hasPendingTasks reads the same seven flags, so the step reports work
 * whenever at least one of them is true. The flag keys themselves are not changed by execute.
 */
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
 * This setup step migrates boolean "use default provider" settings to the new explicit sentinel value.
 */
public class AiProviderSelectionMigrationStep extends AutoSetupStep<EmptyStepConfig>
{

  /**
   * Key under which the setup wizard identifies this step.
   */
  public static final StepKey STEP_KEY = new StepKey( "AIProviderSelectionMigrationSetupStep" );

  public AiProviderSelectionMigrationStep()
  {
    super();
  }

  @Override
  public StepKey stepKey()
  {
    return STEP_KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return AIServerPlugin.MSG.getMsg( "ai.migrateDefaultProviderSelections" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Reads the current configuration each time it is called rather than a cached one.
    return hasPendingMigrations( ConfigurationManager.getInstance().getCurrent() );
  }

  @Override
  public void execute( EmptyStepConfig config, Map<String, String> bundleOverrides )
    throws StepExecutionException
  {
    Configuration configuration = ConfigurationManager.getInstance().getCurrent();
    // Each call pairs a flag key with the provider key of the same feature, and the seven pairs
    // are handled independently. A true flag for "suggest", for example, writes only
    // "ai.ticketlist.suggest.manualprovider".
    applyDefaultProvider( configuration, "ai.ticketlist.suggest.usedefaultprovider",
                          "ai.ticketlist.suggest.manualprovider" );
    applyDefaultProvider( configuration, "ai.ticketlist.summarize.usedefaultprovider",
                          "ai.ticketlist.summarize.manualprovider" );
    applyDefaultProvider( configuration, "ai.ticketlist.rewrite.usedefaultprovider",
                          "ai.ticketlist.rewrite.manualprovider" );
    applyDefaultProvider( configuration, "ai.ticketlist.kbentry.usedefaultprovider",
                          "ai.ticketlist.kbentry.manualprovider" );
    applyDefaultProvider( configuration, "ai.adhoc.usedefaultprovider", "ai.adhoc.manualprovider" );
    applyDefaultProvider( configuration, "ai.translations.usedefaultprovider",
                          "ai.translations.manualprovider" );
    applyDefaultProvider( configuration, "help.ai.search.usedefaultprovider", "help.ai.search.manualprovider" );
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 7985 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig emptyConfig )
  {
    return () -> AIServerPlugin.MSG.getMsg( "ai.migrateDefaultProviderSelections" );
  }

  @Override
  public @Nullable Version getMigrationVersion()
  {
    // Migration version handed to the setup wizard for this step.
    return new Version( "26.4.0" );
  }

  private boolean hasPendingMigrations( Configuration configuration )
  {
    // Short-circuits on the first enabled flag. Its key list must match the keys used in execute,
    // or pending work is misreported.
    return isDefaultProviderEnabled( configuration, "ai.ticketlist.suggest.usedefaultprovider" )
           || isDefaultProviderEnabled( configuration, "ai.ticketlist.summarize.usedefaultprovider" )
           || isDefaultProviderEnabled( configuration, "ai.ticketlist.rewrite.usedefaultprovider" )
           || isDefaultProviderEnabled( configuration, "ai.ticketlist.kbentry.usedefaultprovider" )
           || isDefaultProviderEnabled( configuration, "ai.adhoc.usedefaultprovider" )
           || isDefaultProviderEnabled( configuration, "ai.translations.usedefaultprovider" )
           || isDefaultProviderEnabled( configuration, "help.ai.search.usedefaultprovider" );
  }

  private boolean isDefaultProviderEnabled( Configuration configuration, String propertyKey )
  {
    String value = configuration.get( propertyKey );
    // Boolean.parseBoolean accepts only "true", ignoring case. "TRUE" counts as enabled, while
    // "1", "yes" or a missing key count as disabled.
    return value != null && Boolean.parseBoolean( value );
  }

  private void applyDefaultProvider( Configuration configuration, String flagKey, String providerKey )
  {
    String value = configuration.get( flagKey );
    // Disabled or missing flags leave the provider key untouched, so a manual provider choice
    // already stored is kept.
    if( value == null || !Boolean.parseBoolean( value ) ) {
      return;
    }
    // The value overwrites whatever provider was stored for this feature.
    configuration.put( providerKey, "__DEFAULT__" );
  }
}
