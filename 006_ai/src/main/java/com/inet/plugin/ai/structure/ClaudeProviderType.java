/*
 * Describes the Claude provider: a name, two settings (API key and model), a check that a model is
 * set, and creation of a ClaudeCommunicator from the stored values. Unlike the Azure, DeepSeek and
 * GPT types it declares no system prompt setting, and createCommunicator passes only model, key
 * and display name.
 */
package com.inet.plugin.ai.structure;

import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.claude.ClaudeCommunicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * {@link AIProviderType} for Claude
 */
public class ClaudeProviderType implements AIProviderType
{

  @Override
  public @Nonnull String getName()
  {
    return "Claude";
  }

  @Override
  public @Nonnull String getDisplayName()
  {
    return "Claude";
  }

  @Override
  public List<AIProviderStructureSetting> getConfigProperties()
  {
    String gptProviderSettings = "{'Gemini':'gemini-pro','Claude':'claude-3-5-sonnet-20240620','GPT':'gpt-4o'}";
    // The inline JSON uses single quotes and maps provider names to default model names. Only the
    // "Claude" entry is read, and a missing entry yields an empty default instead of null.
    Map<String, String> gptSettings = new Json().fromJson( "{ 'Gemini': 'gemini-3.1-flash', "
        + "'Claude': 'claude-4.6-sonnet', 'GPT': 'gpt-5.2'"
        + ""
        + "}", Map.class );
    String claudeModelName = Objects.requireNonNullElse( gptSettings.get( "Claude" ), "" );
    return new ArrayList<>()
    {
      {
        add( new AIProviderStructureSetting( "apikey", "PasswordReloadSelectInputs", "" ) );
        add( new AIProviderStructureSetting( "gptmodel", "SelectEdit", claudeModelName ) );
      }
    };
  }

  @Override
  public void validate( @Nonnull ConfigValidator configValidator,
                        @Nonnull ArrayList<ConfigValidationMsg> configValidationMsgs,
                        @Nonnull ConfigStructureSettings configSettings )
  {
    // Only the model is required here, so an empty API key passes this check.
    configValidator.checkNotEmpty( "gptmodel" );
  }

  @Override
  public Communicator createCommunicator( @Nonnull Map<@Nonnull String, @Nonnull String> configSettings )
  {
    // Missing keys become empty strings before they reach the communicator.
    String model = Objects.requireNonNullElse( configSettings.get( "gptmodel" ), "" );
    String apiKey = Objects.requireNonNullElse( configSettings.get( "apikey" ), "" );
    String providerName = Objects.requireNonNullElse( configSettings.get( "displayname" ), "" );
    return new ClaudeCommunicator( model, apiKey, providerName );
  }
}
