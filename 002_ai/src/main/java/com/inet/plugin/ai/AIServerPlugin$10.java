/*
 * Registers the CoWork bot extensions with the manager: a bot config structure, one
 * AiCommandHandler, and an AiMessageListener, each handler built on the shared
 * AIServerPlugin.AI_INSTANCE. The plugin and manager are kept from the constructor so the task
 * planner step can call back into the plugin later.
 */
package com.inet.plugin.ai;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.cowork.api.CoWorkMessageListener;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.server.coworkbot.AiCommandHandler;
import com.inet.plugin.ai.server.coworkbot.AiMessageListener;
import com.inet.plugin.ai.server.coworkbot.AiBotConfigStructure;

class AIServerPlugin$10 extends Executable {

  final ServerPluginManager manager;

  final AIServerPlugin plugin;

  AIServerPlugin$10( AIServerPlugin plugin, ServerPluginManager manager ) {
    this.plugin = plugin;
    this.manager = manager;
  }

  public void execute() {

    manager.register( ConfigStructureProvider.class, new AiBotConfigStructure() );
    AiCommandHandler opAiCommandHandler = new AiCommandHandler( AIServerPlugin.AI_INSTANCE );
    // The same handler object is registered under both the command handler and command provider
    // types, so both roles share one instance and its state.
    manager.register( CoWorkCommandHandler.class, opAiCommandHandler );
    manager.register( CoWorkCommandProvider.class, opAiCommandHandler );
    manager.register( CoWorkMessageListener.class, new AiMessageListener( AIServerPlugin.AI_INSTANCE ) );

    // The Executable is created inside the lambda and handed to runIfPluginLoaded with the key
    // "taskplanner", which decides whether the plugin's task planner extensions get registered.
    manager.runIfPluginLoaded( "taskplanner", () -> new Executable()
    {
      @Override
      public void execute()
      {
        plugin.registerCoWorkTaskPlannerExtensions( manager );
      }
    } );
  }
}
