/*
 * Sets up the AI spam filter: a SpamFilterStructureProvider adds its settings to the configuration
 * structure, and a SpamFilterListener bound to the shared AI instance is registered as a
 * TicketEventListener.
 */
package com.inet.plugin.ai;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.server.helpdesk.spamfilter.SpamFilterListener;
import com.inet.plugin.ai.structure.SpamFilterStructureProvider;

class AIServerPlugin$15 extends Executable {

  final ServerPluginManager manager;

  AIServerPlugin$15( AIServerPlugin plugin, ServerPluginManager manager ) {
    this.manager = manager;
  }

  public void execute() {
    manager.register(ConfigStructureProvider.class, new SpamFilterStructureProvider());
    manager.register(TicketEventListener.class, new SpamFilterListener( AIServerPlugin.AI_INSTANCE ));
  }
}
