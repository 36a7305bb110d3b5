/*
 * Moves a single OpenAI key, its model and its system prompt out of separate configuration keys
 * into a new provider entry placed first in the JSON provider list stored under the providers key.
 * It reads and parses the existing list, prepends the entry, writes the list back as JSON and then
 * clears the old keys.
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
 * Migrates OpenAI API key settings.
 */
public class OpenAIKeyMigrator implements ConfigurationMigrator {

    @Override
    public void migrate( Configuration configuration ) {
        String apiKey = configuration.get( "chatgpt.openaikey", "" );
        // An empty key, which is also the default when the setting is unset, means there is
        // nothing to migrate, so the provider list and the old keys are left as they are.
        if( !apiKey.isEmpty() ) {
            ArrayList<HashMap<String, String>> existing;
            try {
                String json = (String)configuration.getValue( AIConfigKeys.PROVIDERS_KEY );
                existing = new Json().fromJson( json,
                        new JsonParameterizedType( ArrayList.class, new Type[] { HashMap.class } ), new HashMap<>() );
            } catch( Exception e ) {
                // Any exception while reading or parsing the stored list starts from an empty
                // list, so the migrated provider is still saved.
                existing = new ArrayList<>();
            }

            // Gather the existing data
            String gptModel = configuration.get( "chatgpt.gptmodel", "gpt-4o" );
            String systemPrompt = configuration.get( "chatgpt.openaisystemprompt", "You are a helpful assistant that will do its best to fulfill the user request." );
            // The "key" value "GPT" is what AIConnectionStoreImpl.getAIProvider compares against a
            // registered provider type's name.
            HashMap<String, String> defaultProvider = new HashMap<>();
            defaultProvider.put("displayname", "GPT");
            defaultProvider.put("key", "GPT");
            defaultProvider.put("apikey", apiKey);
            defaultProvider.put("gptmodel", gptModel);
            defaultProvider.put("openaisystemprompt", systemPrompt);
            // Index 0
            existing.add(0, defaultProvider);

            // Save the new data, add the configuration to the collection & remove the original keys
            configuration.put( AIConfigKeys.PROVIDERS_KEY.getKey(), new Json().toJson( existing ) );
            // Writing null to the old keys, which the comment above calls removing them, is what
            // stops a repeated run from prepending a second GPT entry.
            configuration.put( "chatgpt.openaikey", null );
            configuration.put( "chatgpt.gptmodel", null );
            configuration.put( "chatgpt.openaisystemprompt", null );
        }
    }

}
