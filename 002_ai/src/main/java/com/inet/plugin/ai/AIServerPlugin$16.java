/*
 * Registers a GptEventLogDescription as the EventLogDescription extension, using the manager given
 * to the constructor.
 */
package com.inet.plugin.ai;

import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.server.logging.GptEventLogDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

class AIServerPlugin$16 extends Executable {

  final ServerPluginManager manager;

  AIServerPlugin$16( AIServerPlugin plugin, ServerPluginManager manager ) {
    this.manager = manager;
  }

  public void execute() {
    manager.register( EventLogDescription.class, new GptEventLogDescription() );
  }
}
