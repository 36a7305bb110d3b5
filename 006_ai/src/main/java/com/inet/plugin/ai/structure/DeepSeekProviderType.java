/*
 * Describes the DeepSeek provider: three settings (API key, system prompt, model), a check that
 * the model is set, and creation of a DeepSeekCommunicator from the stored map. It uses the same
 * keys as GptProviderType. Here, though, the model is a free text field with the fixed default
 * "deepseek-chat" instead of an editable selection.
 */
package com.inet.plugin.ai.structure;

import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.deepseek.DeepSeekCommunicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * {@link AIProviderType} for DeepSeek
 */
public class DeepSeekProviderType implements AIProviderType
{

  @Override
  public @Nonnull String getName()
  {
    return "DeepSeek";
  }

  @Override
  public @Nonnull String getDisplayName()
  {
    return "DeepSeek";
  }

  @Override
  public List<AIProviderStructureSetting> getConfigProperties()
  {
    return new ArrayList<>()
    {
      {
        add( new AIProviderStructureSetting( "apikey", "Password", "" ) );
        add( new AIProviderStructureSetting( "openaisystemprompt", "MultiLineText", "" ) );
        add( new AIProviderStructureSetting( "gptmodel", "SimpleText", "deepseek-chat" ) );
      }
    };
  }

  @Override
  public void validate( @Nonnull ConfigValidator configValidator,
                        @Nonnull ArrayList<ConfigValidationMsg> configValidationMsgs,
                        @Nonnull ConfigStructureSettings configSettings )
  {
    // Only the model must be non-empty, so an empty API key passes validation here.
    configValidator.checkNotEmpty( "gptmodel" );
  }

  @Override
  public Communicator createCommunicator( @Nonnull Map<@Nonnull String, @Nonnull String> configSettings )
  {
    // The constructor order differs from the property order: prompt, model, key, then the display
    // name from the caller-supplied "displayname" entry. Each of these falls back to an empty
    // string.
    String systemPrompt = Objects.requireNonNullElse( configSettings.get( "openaisystemprompt" ), "" );
    String model = Objects.requireNonNullElse( configSettings.get( "gptmodel" ), "" );
    String apiKey = Objects.requireNonNullElse( configSettings.get( "apikey" ), "" );
    String providerName = Objects.requireNonNullElse( configSettings.get( "displayname" ), "" );
    return new DeepSeekCommunicator( systemPrompt, model, apiKey, providerName );
  }
}
