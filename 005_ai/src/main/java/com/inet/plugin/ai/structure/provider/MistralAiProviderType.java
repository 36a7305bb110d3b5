/*
 * Describes the Mistral AI provider: a fixed name, four editable settings with editor types and
 * preset values, checks on those settings, and a factory that turns the stored settings map into a
 * MistralAiCommunicator. The setting keys listed by getConfigProperties are the strings validate
 * checks and createCommunicator reads, so renaming one means renaming it in every place.
 * createCommunicator also reads a "displayname" entry that is not among the listed properties.
 */
package com.inet.plugin.ai.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.server.provider.mistralai.MistralAiCommunicator;
import com.inet.plugin.ai.structure.AiSettingsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Mistral AI provider type
 */
public class MistralAiProviderType implements AIProviderType
{

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getName()
  {
    return "Mistral AI";
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getDisplayName()
  {
    return "Mistral AI";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<AIProviderStructureSetting> getConfigProperties()
  {
    // Builds a new list on each call through an anonymous ArrayList subclass with an instance
    // initializer. Each entry is key, editor type and a preset string, e.g. the model starts as
    // mistral-small-latest and maxContentSize as "0".
    return new ArrayList<AIProviderStructureSetting>()
    {
      {
        add( new AIProviderStructureSetting( "apikey", "Password", "" ) );
        add( new AIProviderStructureSetting( "openaisystemprompt", "MultiLineText", "" ) );
        add( new AIProviderStructureSetting( "gptmodel", "SimpleText", "mistral-small-latest" ) );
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
    // Only the model and maxContentSize are required; the API key and system prompt may stay
    // empty. The range check accepts any non-negative long, so the preset 0 passes.
    configValidator.checkNotEmpty( "gptmodel" );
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
    // A missing entry becomes an empty string, so the communicator gets non-null strings; the size
    // limit is parsed by AiSettingsUtils.
    String openAiSystemPrompt = Objects.requireNonNullElse( settings.get( "openaisystemprompt" ), "" );
    String gptModel = Objects.requireNonNullElse( settings.get( "gptmodel" ), "" );
    String apiKey = Objects.requireNonNullElse( settings.get( "apikey" ), "" );
    String displayName = Objects.requireNonNullElse( settings.get( "displayname" ), "" );
    long contentSize = AiSettingsUtils.getMaxContentSize( settings );

    return new MistralAiCommunicator( openAiSystemPrompt, gptModel, apiKey, displayName, contentSize );
  }
}
