/*
 * Moves the legacy single OpenAI setting into the JSON provider list. It does this only when
 * chatgpt.openaikey is non-empty. The existing list is parsed, or started empty if parsing throws.
 * A provider entry is built from the key, model and system prompt, with defaults for the last two,
 * and inserted at the front. The list is then written back as JSON and the three legacy keys are
 * set to null.
 */
package com.inet.plugin.ai.migrators;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.ai.structure.AIProviderSettings;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Migrates old openai settings into json
 */
public class GptConfigMigrator implements ConfigurationMigrator {

  /**
   * {@inheritDoc}
   */
  @Override
  public void migrate( Configuration configuration ) {
    String key = configuration.get( "chatgpt.openaikey", "" );
    if( !key.isEmpty() ) {
      ArrayList<HashMap<String, String>> providers;
      try {
        String providersJson = (String)configuration.getValue( AIProviderSettings.AI_PROVIDERS );
        providers = (ArrayList<HashMap<String, String>>)new Json().fromJson( providersJson,
                                         new JsonParameterizedType( ArrayList.class,
                                                                    new Type[]{ HashMap.class } ),
                                         new HashMap<String, String>() );
      } catch( Exception e ) {
        // Any exception while reading or parsing, for example a value that is not valid JSON,
        // leads to a new empty list.
        providers = new ArrayList<>();
      }
      String gptModel = configuration.get( "chatgpt.gptmodel", "gpt-4o" );
      String systemPrompt = configuration.get( "chatgpt.openaisystemprompt",
                                               "You are a helpful assistant that will do its best to fulfill the user request." );

      HashMap<String, String> newProvider = new HashMap<>();
      // The key "GPT" is the value AIUserDefinedFunction.gpt searches for among the providers.
      newProvider.put( "displayname", "GPT" );
      newProvider.put( "key", "GPT" );
      newProvider.put( "apikey", key );
      newProvider.put( "gptmodel", gptModel );
      newProvider.put( "openaisystemprompt", systemPrompt );

      // Index 0 makes this entry the first provider, which AIUserDefinedFunction.ai(query) uses
      // when no provider is named.
      providers.add( 0, newProvider );

      configuration.put( AIProviderSettings.AI_PROVIDERS.getKey(), new Json().toJson( providers ) );
      configuration.put( "chatgpt.openaikey", null );
      configuration.put( "chatgpt.gptmodel", null );
      configuration.put( "chatgpt.openaisystemprompt", null );
    }
  }
}
