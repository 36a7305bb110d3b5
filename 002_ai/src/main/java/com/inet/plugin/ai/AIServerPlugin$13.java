/*
 * Registers a ProviderSelectionMigrationStep as a SetupStep with the given manager, directly and
 * without any runIfPluginLoaded check.
 */
package com.inet.plugin.ai;

import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.setup.ProviderSelectionMigrationStep;
import com.inet.setupwizard.api.SetupStep;

class AIServerPlugin$13 extends Executable {

  final ServerPluginManager manager;

  AIServerPlugin$13( AIServerPlugin plugin, ServerPluginManager manager ) {
    this.manager = manager;
  }

  public void execute() {

    manager.register( SetupStep.class, new ProviderSelectionMigrationStep() );
  }
}
