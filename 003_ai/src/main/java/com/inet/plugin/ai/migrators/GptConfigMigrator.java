/*
 * Moves the old single-ChatGPT settings into the provider list stored under PROVIDERS_KEY. Nothing
 * happens unless an old API key is present. In that case the stored JSON provider list is read, or
 * an empty one is started if reading fails. A provider with key "GPT" is built from the old key,
 * model and system prompt and placed first. The list is written back as JSON, and the three old
 * keys are set to null.
 */
package com.inet.plugin.ai.migrators;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.ai.structure.AIConfigKeys;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Update config keys for the ChatGPT integration.
 */
public class GptConfigMigrator implements ConfigurationMigrator {

  /**
   * {@inheritDoc}
   */
  @Override
  public void migrate( Configuration config ) {
    String openAiKey = config.get( "chatgpt.openaikey", "" );
    // An empty or missing key means there is nothing to migrate, and the configuration is left as
    // it is.
    if( !openAiKey.isEmpty() ) {
      List<HashMap<String, String>> providersList;
      try {
        // get providers list and add our GPT Provider
        String providers = (String) config.getValue( AIConfigKeys.PROVIDERS_KEY );
        providersList = (List<HashMap<String, String>>) new Json().fromJson( providers,
                                             new JsonParameterizedType( ArrayList.class, new Type[]{ HashMap.class } ),
                                             new HashMap<>() );
      } catch( Exception e ) {
        // Any failure to read or parse the stored list, including a missing value, starts from an
        // empty list so the GPT provider is still saved.
        providersList = new ArrayList<>();
      }

      // A missing old model or system prompt falls back to these defaults, so the new provider
      // always has both fields.
      String oldChatGptModel = config.get( "chatgpt.gptmodel", "gpt-3.5-turbo" );
      String oldSystemPrompt = config.get( "chatgpt.openaisystemprompt", "You are a helpful assistant that will do " +
          "its best to fulfill the user request." );
      HashMap<String, String> provider = new HashMap<>();
      provider.put( "displayname", "GPT" );
      provider.put( "key", "GPT" );
      provider.put( "apikey", openAiKey );
      provider.put( "gptmodel", oldChatGptModel );
      provider.put( "openaisystemprompt", oldSystemPrompt );

      // The provider is inserted at index 0, ahead of any providers that were already configured.
      providersList.add( 0, provider );

      config.put( AIConfigKeys.PROVIDERS_KEY.getKey(), new Json().toJson( providersList ) );

      config.put( "chatgpt.openaikey", null );
      config.put( "chatgpt.gptmodel", null );
      config.put( "chatgpt.openaisystemprompt", null );
    }
  }
}
