/*
 * Describes a user-defined provider reached through a URL: a fixed internal name, a localized
 * display name, four settings, URL validation, and a CustomCommunicator built from the stored
 * values. The keys declared in getConfigProperties must match those read in createCommunicator.
 * Here the key setting is "customapikey", not the "apikey" used by the other provider types.
 */
package com.inet.plugin.ai.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.custom.CustomCommunicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * {@link AIProviderType} for a custom API
 */
public class CustomProviderType implements AIProviderType
{
  @Override
  public @Nonnull String getName()
  {
    return "Custom";
  }

  @Override
  public @Nonnull String getDisplayName()
  {
    // The display name is looked up in the plugin's message bundle under "provider.custom", while
    // getName stays a fixed string that does not depend on the language.
    return AIServerPlugin.MSG.getMsg( "provider.custom" );
  }

  @Override
  public List<AIProviderStructureSetting> getConfigProperties()
  {
    String gptProviderSettings = "{'Gemini':'gemini-pro','Claude':'claude-3-5-sonnet-20240620','GPT':'gpt-4o'}";
    Map<String, String> gptSettings = new Json().fromJson( "{ 'Gemini': 'gemini-3.1-flash', "
        + "'Claude': 'claude-4.6-sonnet', 'GPT': 'gpt-5.2'"
        + ""
        + "}", Map.class );
    // None of the four settings has a default, and the model name is free text, not a selection.
    return new ArrayList<>()
    {
      {
        add( new AIProviderStructureSetting( "customURL", "SimpleText", "" ) );
        add( new AIProviderStructureSetting( "customapikey", "Password", "" ) );
        add( new AIProviderStructureSetting( "openaisystemprompt", "MultiLineText", "" ) );
        add( new AIProviderStructureSetting( "custom_model", "SimpleText", "" ) );
      }
    };
  }

  @Override
  public void validate( @Nonnull ConfigValidator configValidator,
                        @Nonnull ArrayList<ConfigValidationMsg> configValidationMsgs,
                        @Nonnull ConfigStructureSettings configSettings )
  {
    // The URL must be non-empty and must also pass the validator's HTTP URL check. All other
    // settings, including the API key and model, are optional.
    configValidator.checkNotEmpty( "customURL" );
    configValidator.validateHttpURL( new ConfigKey( "customURL") );
  }

  @Override
  public Communicator createCommunicator( @Nonnull Map<@Nonnull String, @Nonnull String> configSettings )
  {
    // Absent keys become empty strings, so an unset model name or key reaches CustomCommunicator
    // as "".
    String baseUrl = Objects.requireNonNullElse( configSettings.get( "customURL" ), "" );
    String systemPrompt = Objects.requireNonNullElse( configSettings.get( "openaisystemprompt" ), "" );
    String modelName = Objects.requireNonNullElse( configSettings.get( "custom_model" ), "" );
    String apiKey = Objects.requireNonNullElse( configSettings.get( "customapikey" ), "" );
    String providerName = Objects.requireNonNullElse( configSettings.get( "displayname" ), "" );
    return new CustomCommunicator( baseUrl, systemPrompt, modelName, apiKey, providerName );
  }
}
