/*
 * Registers the AI task planner pieces: a query job factory bound to the shared AI instance, a
 * config structure provider and a trigger factory. A migration setup step is registered only
 * through a runIfPluginLoaded check.
 */
package com.inet.plugin.ai;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.server.taskplanner.job.gptjob.AIQueryJobFactory;
import com.inet.plugin.ai.setup.TaskPlannerActionMigrationStep;
import com.inet.plugin.ai.structure.tools.TaskPlannerStructureProvider;
import com.inet.plugin.ai.server.taskplanner.trigger.ai.AITriggerFactory;
import com.inet.setupwizard.api.SetupStep;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;

class AIServerPlugin$12 extends Executable {

  final ServerPluginManager manager;

  AIServerPlugin$12( AIServerPlugin plugin, ServerPluginManager manager ) {
    this.manager = manager;
  }

  public void execute() {

    manager.register(JobFactory.class, new AIQueryJobFactory(AIServerPlugin.AI_INSTANCE));
    manager.register(ConfigStructureProvider.class, new TaskPlannerStructureProvider());
    manager.register( TriggerFactory.class, new AITriggerFactory() );

    // Registering TaskPlannerActionMigrationStep depends on runIfPluginLoaded with the key
    // "setupwizard", and the Executable that does it is built only inside the lambda.
    manager.runIfPluginLoaded("setupwizard", () -> new Executable()
    {
      @Override
      public void execute()
      {
        manager.register( SetupStep.class, new TaskPlannerActionMigrationStep() );
      }
    } );
  }
}
