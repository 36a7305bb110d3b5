/*
 * Registers an AIUserDefinedFunction, built on the shared AIServerPlugin.AI_INSTANCE, as a
 * UserDefinedFunction extension with the manager given to the constructor.
 */
package com.inet.plugin.ai;

import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.server.reporting.AIUserDefinedFunction;
import com.inet.report.formula.UserDefinedFunction;

class AIServerPlugin$11 extends Executable {

  final ServerPluginManager manager;

  AIServerPlugin$11( AIServerPlugin plugin, ServerPluginManager manager ) {
    this.manager = manager;
  }

  public void execute() {
    manager.register(UserDefinedFunction.class, new AIUserDefinedFunction(AIServerPlugin.AI_INSTANCE));
  }
}
