/*
 * Describes the GPT provider: a name, three settings, a check that a model is set, and creation of
 * a ChatGptCommunicator. The model field is an editable selection whose default comes from a JSON
 * map of per-provider default models. The API key field uses the same field type as in
 * ClaudeProviderType.
 */
package com.inet.plugin.ai.structure;

import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.chatgpt.ChatGptCommunicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * {@link AIProviderType} for GPT
 */
public class GptProviderType implements AIProviderType
{

  @Override
  public @Nonnull String getName()
  {
    return "GPT";
  }

  @Override
  public @Nonnull String getDisplayName()
  {
    return "GPT";
  }

  @Override
  public List<AIProviderStructureSetting> getConfigProperties()
  {
    String gptProviderSettings = "{'Gemini':'gemini-pro','Claude':'claude-3-5-sonnet-20240620','GPT':'gpt-4o'}";
    // The single-quoted JSON is parsed on every call into a map from provider name to default
    // model. Only the "GPT" entry is used below, and it is passed on as returned by the map.
    Map<String, String> gptSettings = new Json().fromJson( "{ 'Gemini': 'gemini-3.1-flash', "
        + "'Claude': 'claude-4.6-sonnet', 'GPT': 'gpt-5.2'"
        + ""
        + "}", Map.class );
    return new ArrayList<>()
    {
      {
        add( new AIProviderStructureSetting( "apikey", "PasswordReloadSelectInputs", "" ) );
        add( new AIProviderStructureSetting( "openaisystemprompt", "MultiLineText", "" ) );
        add( new AIProviderStructureSetting( "gptmodel", "SelectEdit", gptSettings.get( "GPT" ) ) );
      }
    };
  }

  @Override
  public void validate( @Nonnull ConfigValidator configValidator,
                        @Nonnull ArrayList<ConfigValidationMsg> configValidationMsgs,
                        @Nonnull ConfigStructureSettings configSettings )
  {
    // Only the model is checked, so the system prompt and API key may be left empty.
    configValidator.checkNotEmpty( "gptmodel" );
  }

  @Override
  public Communicator createCommunicator( @Nonnull Map<@Nonnull String, @Nonnull String> configSettings )
  {
    // Each value falls back to an empty string, so ChatGptCommunicator never sees null, even for a
    // key that was never saved.
    String systemPrompt = Objects.requireNonNullElse( configSettings.get( "openaisystemprompt" ), "" );
    String model = Objects.requireNonNullElse( configSettings.get( "gptmodel" ), "" );
    String apiKey = Objects.requireNonNullElse( configSettings.get( "apikey" ), "" );
    String providerName = Objects.requireNonNullElse( configSettings.get( "displayname" ), "" );
    return new ChatGptCommunicator( systemPrompt, model, apiKey, providerName );
  }
}
