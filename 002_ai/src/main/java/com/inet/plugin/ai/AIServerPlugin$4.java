/*
 * Registers AITranslationsProvider as an ExternalTranslationsProvider and
 * TranslationStructureProvider as a configuration structure provider, so the translation feature
 * gets both its provider and its configuration structure.
 */
package com.inet.plugin.ai;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.structure.TranslationStructureProvider;
import com.inet.plugin.ai.translations.AITranslationsProvider;
import com.inet.translations.server.provider.ExternalTranslationsProvider;

class AIServerPlugin$4 extends Executable {

  final ServerPluginManager manager;

  AIServerPlugin$4( AIServerPlugin plugin, ServerPluginManager manager ) {
    this.manager = manager;
  }

  public void execute() {
    manager.register( ExternalTranslationsProvider.class, new AITranslationsProvider() );
    manager.register(ConfigStructureProvider.class, new TranslationStructureProvider());
  }
}
