/*
 * Describes the Azure OpenAI provider to the AI plugin. It names the provider, declares five
 * settings, requires the three connection settings, and turns a saved settings map into an
 * AzureCommunicator. The keys declared in getConfigProperties are the same strings that validate
 * checks and createCommunicator reads, so renaming a key means changing it in all three places.
 */
package com.inet.plugin.ai.structure;

import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.azure.AzureCommunicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * {@link AIProviderType} for Azure OpenAI
 */
public class AzureProviderType implements AIProviderType
{
  @Override
  public @Nonnull String getName()
  {
    return "Azure OpenAI";
  }

  @Override
  public @Nonnull String getDisplayName()
  {
    return "Azure OpenAI";
  }

  @Override
  public List<AIProviderStructureSetting> getConfigProperties()
  {
    // Builds a new list on every call through an anonymous ArrayList subclass whose initializer
    // adds the settings, so the add order is the order of the returned list. Only the API version
    // carries a non-empty default.
    return new ArrayList<>()
    {
      {
        add( new AIProviderStructureSetting( "azureEndpoint", "SimpleText", "" ) );
        add( new AIProviderStructureSetting( "azureDeployment", "SimpleText", "" ) );
        add( new AIProviderStructureSetting( "azureApiVersion", "SimpleText", "2024-06-01" ) );
        add( new AIProviderStructureSetting( "openaisystemprompt", "MultiLineText", "" ) );
        add( new AIProviderStructureSetting( "apikey", "Password", "" ) );
      }
    };
  }

  @Override
  public void validate( @Nonnull ConfigValidator configValidator,
                        @Nonnull ArrayList<ConfigValidationMsg> configValidationMsgs,
                        @Nonnull ConfigStructureSettings configSettings )
  {
    // Only endpoint, deployment and API version are checked, so the system prompt and API key may
    // stay empty. The message list and settings arguments are not used here.
    configValidator.checkNotEmpty( "azureEndpoint" );
    configValidator.checkNotEmpty( "azureDeployment" );
    configValidator.checkNotEmpty( "azureApiVersion" );
  }

  @Override
  public Communicator createCommunicator( @Nonnull Map<@Nonnull String, @Nonnull String> configSettings )
  {
    // Each value falls back to an empty string when its key is absent, so the communicator never
    // receives null. "displayname" is not one of the declared properties and has to come from the
    // caller's map.
    String endpoint = Objects.requireNonNullElse( configSettings.get( "azureEndpoint" ), "" );
    String deployment = Objects.requireNonNullElse( configSettings.get( "azureDeployment" ), "" );
    String apiVersion = Objects.requireNonNullElse( configSettings.get( "azureApiVersion" ), "" );
    String systemPrompt = Objects.requireNonNullElse( configSettings.get( "openaisystemprompt" ), "" );
    String apiKey = Objects.requireNonNullElse( configSettings.get( "apikey" ), "" );
    String providerName = Objects.requireNonNullElse( configSettings.get( "displayname" ), "" );
    return new AzureCommunicator( endpoint, deployment, apiVersion, systemPrompt, apiKey, providerName );
  }
}
