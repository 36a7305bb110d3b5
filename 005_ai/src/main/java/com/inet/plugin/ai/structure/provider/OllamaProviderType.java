/*
 * Describes the locally reachable Ollama provider: a fixed name, four editable settings, checks on
 * them, and a factory that builds an OllamaProvider from the stored settings map. The keys in
 * getConfigProperties are the ones validate checks and createCommunicator reads, so they must
 * change together. createCommunicator additionally reads a "displayname" entry that is not in the
 * listed properties.
 */
package com.inet.plugin.ai.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.server.provider.ollama.OllamaProvider;
import com.inet.plugin.ai.structure.AiSettingsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Provider type for local ollama AI provider.
 */
public class OllamaProviderType implements AIProviderType
{

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getName()
  {
    return "Ollama";
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getDisplayName()
  {
    return "Ollama";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<AIProviderStructureSetting> getConfigProperties()
  {
    return new ArrayList<AIProviderStructureSetting>()
    {
      {
        // Presets point at a generate endpoint on localhost port 11434 with model "mistral"; the
        // token starts empty and is optional.
        add( new AIProviderStructureSetting( "ollamaURL", "SimpleText",
                                            "http://localhost:11434/api/generate" ) );
        add( new AIProviderStructureSetting( "oauthToken", "Password", "" ) );
        add( new AIProviderStructureSetting( "ollamaModel", "SimpleText", "mistral" ) );
        add( new AIProviderStructureSetting( "maxContentSize", "FixNumber", "0" ) );
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( @Nonnull ConfigValidator configValidator,
                        @Nonnull ArrayList<ConfigValidationMsg> msgs,
                        @Nonnull ConfigStructureSettings settings )
  {
    // The URL must be non-empty and pass the HTTP URL check; the model and a non-negative
    // maxContentSize are also required.
    configValidator.checkNotEmpty( "ollamaURL" );
    configValidator.validateHttpURL( new ConfigKey( "ollamaURL" ) );
    configValidator.checkNotEmpty( "ollamaModel" );
    configValidator.checkNotEmpty( "maxContentSize" );
    configValidator.validateNumberRange( new ConfigKey( "maxContentSize" ), 0L,
                                         Long.MAX_VALUE );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Communicator createCommunicator( @Nonnull Map<@Nonnull String, @Nonnull String> settings )
  {
    // Values are passed on as read, so a key missing from the map reaches OllamaProvider as null,
    // unlike the Mistral type which substitutes empty strings. Note the constructor order: URL,
    // token, display name, model, size.
    String ollamaURL = settings.get( "ollamaURL" );
    String ollamaModel = settings.get( "ollamaModel" );
    String displayName = settings.get( "displayname" );
    String oauthToken = settings.get( "oauthToken" );
    long contentSize = AiSettingsUtils.getMaxContentSize( settings );
    return new OllamaProvider( ollamaURL, oauthToken, displayName, ollamaModel, contentSize );
  }
}
