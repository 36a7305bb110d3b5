/*
 * Bundles the AI client's web resources for the "remotegui" target: two CSS files go into
 * "defaulttheme.css", the provider config script into "configAppExtras.js", and the working panel
 * script together with its language messages into "remotegui.lib.js". It also registers
 * CancelExecutor as a service method.
 */
package com.inet.plugin.ai;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.client.CancelExecutor;
import com.inet.remote.gui.angular.ServiceMethod;

class AIServerPlugin$2 extends Executable {

  final ServerPluginManager manager;

  AIServerPlugin$2( AIServerPlugin plugin, ServerPluginManager manager ) {
    this.manager = manager;
  }

  public void execute() {
    final FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "text/css" );
    // Both stylesheets are resolved as classpath resources relative to this class and collected
    // into the one text/css bundle.
    combinedFile.add( getClass(), "/com/inet/plugin/ai/client/css/aidefault.css" );
    combinedFile.add( getClass(), "/com/inet/plugin/ai/client/css/aiworkingpanel.css" );
    manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 147, "defaulttheme.css", combinedFile ) );

    // The scripts use a JavaScript content type with an explicit UTF-8 charset, while the
    // stylesheet bundle above is declared as plain text/css.
    final FileCombiner.CombinedFile configExtrasJS = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
    configExtrasJS.add( getClass(), "/com/inet/plugin/ai/structure/js/aiprovider_config.js" );
    manager.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 1001, "configAppExtras.js", configExtrasJS));


    final FileCombiner.CombinedFile workingPaneljs = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
    // The messages come from the LanguageResources bundle, with this Executable passed as the
    // second argument, and go into the same combined file as the working panel script.
    workingPaneljs.addMessages( new I18nMessages( "com.inet.plugin.ai.client.i18n.LanguageResources", this ) );
    workingPaneljs.add( getClass(), "/com/inet/plugin/ai/client/aiworkingpanel.js" );
    manager.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 200, "remotegui.lib.js", workingPaneljs));

    manager.register(ServiceMethod.class, new CancelExecutor());

  }
}
