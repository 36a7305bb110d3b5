/*
 * Registers CategorizeActionFactory on the shared AI instance as a ResultActionFactory, then hands
 * the same manager back to the plugin for its dependent and then its optional extensions, which is
 * why the plugin reference is stored.
 */
package com.inet.plugin.ai;

import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.server.taskplanner.action.categorizeaction.CategorizeActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionFactory;

class AIServerPlugin$14 extends Executable {

  final ServerPluginManager manager;

  final AIServerPlugin plugin;

  AIServerPlugin$14( AIServerPlugin plugin, ServerPluginManager manager ) {
    this.plugin = plugin;
    this.manager = manager;
  }

  public void execute() {
    manager.register(ResultActionFactory.class, new CategorizeActionFactory(AIServerPlugin.AI_INSTANCE));
    plugin.registerDependentExtensions( manager );
    plugin.registerOptionalExtensions( manager );
  }
}
