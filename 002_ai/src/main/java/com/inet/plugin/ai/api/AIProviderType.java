package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Extension for one kind of AI service. getName() is compared with a configured provider's "key"
 * property to find its type. createCommunicator receives that provider's property map.
 * getConfigProperties lists the settings each configured provider of this type needs, and validate
 * may add messages for invalid settings.
 */
@PublicApi
public interface AIProviderType {

  /**
   * @return a unique name for this service
   */
  @Nonnull
  String getName();

  /**
   * Provides a display name for this provider that will be displayed in the UI.
   * @return a display name that should represent this provider implementation
   */
  @Nonnull
  String getDisplayName();

  /**
   * Creates a {@link Communicator} that will be used for all communication with the AI system represented by this provider.
   * @param providerProps the configured property map of the provider
   * @return a new communicator instance ready for usage
   */
  public Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> providerProps);

  /**
   * Returns a list of {@link AIProviderStructureSetting}s. These structure setting are added to the config,
   * so the user can configure the need parameters (like api tokens, end points etc.).
   * 
   * @return a list with the necessary config parameters
   */
  public List<AIProviderStructureSetting> getConfigProperties();

  /**
   * Allows the implementing class to validate the config data of a {@link Communicator} and to add errors to the {@link ConfigValidationMsg} list,
   * if the config data are not valid
   * @param validator a config structure validator to allow inter-provider validation
   * @param messages current validation messages
   * @param config the configured settings of the provider
   */
  public void validate(@Nonnull ConfigValidator validator, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings config);
}
