/*
 * Moves the old single-profile OpenAI settings into the JSON provider list stored under
 * AIConfigKeys.PROVIDERS_KEY. It runs only when "chatgpt.openaikey" is non-empty. A profile keyed
 * "GPT" is built from the old key, model and system prompt, with defaults for the last two. It is
 * put at the front of the existing list, and the old keys are then set to null.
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

/**
 * Updates the configuration to use the new multi-profile setup.
 */
public class OpenAiConfigMigrator implements ConfigurationMigrator {


  @Override
  public void migrate(Configuration configuration) {
    String openaikey = configuration.get("chatgpt.openaikey", "");
    // The default "" means a configuration without an OpenAI key skips the whole migration.
    if (!openaikey.isEmpty()) {
      ArrayList<HashMap> profiles;

      try {
        String jsonCloudBotProfiles = (String) configuration.getValue(AIConfigKeys.PROVIDERS_KEY);
        profiles = (ArrayList<HashMap>) (new Json()).fromJson(jsonCloudBotProfiles, new JsonParameterizedType(ArrayList.class, new Type[]{HashMap.class}), new HashMap());
      } catch (Exception e) {
        profiles = new ArrayList<>();
      }
      String gptmodel = configuration.get("chatgpt.gptmodel", "gpt-3.5-turbo");
      String openaisystemprompt = configuration.get("chatgpt.openaisystemprompt", "You are a helpful assistant that will do its best to fulfill the user request.");

      HashMap newCloudBot = new HashMap();
      newCloudBot.put("displayname", "GPT");
      newCloudBot.put("key", "GPT");
      newCloudBot.put("apikey", openaikey);
      newCloudBot.put("gptmodel", gptmodel);
      newCloudBot.put("openaisystemprompt", openaisystemprompt);
      // Index 0 puts the migrated profile ahead of any provider already configured.
      profiles.add(0, newCloudBot);

      String jsonCloudBotProfiles = (new Json()).toJson(profiles);
      // The list is written before the old keys are cleared, so the key values are already copied
      // into the profile when the originals are removed.
      configuration.put(AIConfigKeys.PROVIDERS_KEY.getKey(), jsonCloudBotProfiles);
      // clean up
      configuration.put("chatgpt.openaikey", null);
      configuration.put("chatgpt.gptmodel", null);
      configuration.put("chatgpt.openaisystemprompt", null);

    }

  }


}
