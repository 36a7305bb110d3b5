/*
 * Moves an OpenAI key from the old fixed "chatgpt.*" settings into the list of configurable
 * providers. When a key is set, the stored provider list is read and a "GPT" entry built from the
 * old key, model and system prompt is put first. The list is written back and the three old
 * settings are set to null.
 */
package com.inet.plugin.ai.setup;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.ai.structure.AIConfigKeys;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Migrator that migrates the hardcoded GPT provider to the configurable provider.
 */
public class AiProviderMigrator implements ConfigurationMigrator
{
  @Override
  public void migrate( Configuration configuration )
  {
    // An unset key reads as "", so nothing is migrated when no key was ever stored.
    String gptKey = configuration.get( "chatgpt.openaikey","" );
    if (!gptKey.isEmpty()){
      Json json = new Json();
      ArrayList<HashMap<String, String>> models;
      try {
        // If reading or parsing fails, including when the value is not a String, models becomes an
        // empty list, and the saved list then holds only the GPT entry.
        String modelValue= (String)configuration.getValue( AIConfigKeys.PROVIDERS_KEY );
         models=
          json.fromJson( modelValue,
                         new JsonParameterizedType( ArrayList.class, new Type[]{ HashMap.class } ),
                         new HashMap<>() );
      }catch (Exception e){
        models = new ArrayList<>();
      }
      String gpt = configuration.get( "chatgpt.gptmodel","gpt-4o" );
      String prompt =
        configuration.get( "chatgpt.openaisystemprompt",
                           "You are a helpful assistant that will do its best to fulfill the user request." );
      HashMap<String,String> gptModel= new HashMap<>();
      gptModel.put( "displayname", "GPT" );
      gptModel.put( "key", "GPT" );
      gptModel.put( "apikey",gptKey );
      gptModel.put( "gptmodel", gpt );
      gptModel.put( "openaisystemprompt",prompt );
      // Index 0 puts the migrated entry ahead of every provider already stored.
      models.add( 0, gptModel );
      configuration.put( AIConfigKeys.PROVIDERS_KEY.getKey(),
                         json.toJson( models ) );
      configuration.put( "chatgpt.openaikey",null );
      configuration.put( "chatgpt.gptmodel",null );
      configuration.put( "chatgpt.openaisystemprompt",null );
    }

  }
}
