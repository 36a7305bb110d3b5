package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;
import com.inet.config.structure.provider.ConfigValidator;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Interface representing a provider for AI (Artificial Intelligence) services.
 * <p>
 * This interface defines the basic properties and functionalities of an AI provider.
 *
 */
@PublicApi
public interface AIProviderType {

  /**
   * Retrieves the name of the AI provider. This method should return a unique identifier for the provider.
   *
   * @return The name of the AI provider.
   */
  @Nonnull
  String getName();

  /**
   * Retrieves the display name of the AI provider. This method should return a human-readable name that can be displayed
   * to users.
   *
   * @return The display name of the AI provider.
   */
  @Nonnull
  String getDisplayName();
  
  /**
   * Creates an instance of Communicator with the given configuration.
   *
   * @param configuration A map containing configuration parameters for the Communicator.
   * @return An instance of Communicator.
   */
  Communicator createCommunicator(Map<String, String> configuration);

  /**
   * Retrieves a list of configuration properties for the AI provider. This method returns a list of structure settings
   * that define how the provider can be configured.
   *
   * @return A list of configuration properties for the AI provider.
   */
  List<AIProviderStructureSetting> getConfigProperties();
  
  /**
   * Receives the config validator so the provider can check its own configuration properties.
   */
  void validate(ConfigValidator validator);
}
