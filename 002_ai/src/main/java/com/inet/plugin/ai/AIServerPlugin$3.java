/*
 * Registers two LESS stylesheets, the AI sprites and the working panel styles, as theme resources
 * for "remotegui"; getResource resolves each path from this class and returns null if the file is
 * absent.
 */
package com.inet.plugin.ai;

import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.theme.server.ThemeResource;

class AIServerPlugin$3 extends Executable {

  final ServerPluginManager manager;

  AIServerPlugin$3( AIServerPlugin plugin, ServerPluginManager manager ) {
    this.manager = manager;
  }

  public void execute() {
    manager.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/plugin/ai/client/css/ai-sprites.less" ) ) );
    manager.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/plugin/ai/client/css/aiworkingpanel.less" ) ) );
  }
}
