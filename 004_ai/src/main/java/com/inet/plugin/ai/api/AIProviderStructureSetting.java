package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;

/**
 * Defines a configuration setting for an AI provider.
 */
@PublicApi
public class AIProviderStructureSetting {
  
  /**
   * All fields are assigned only in the constructor and have no setters, so an instance never
   * changes after it is created.
   */
  private String key;
  private String configPropertyType;
  private String defaultValue;

  /**
   * Constructs a new AIProviderStructureSetting object.
   *
   * @param key The key representing the configuration setting.
   * @param configPropertyType The type of the configuration property
   * @param defaultValue The default value of the setting.
   */
  public AIProviderStructureSetting(String key, String configPropertyType, String defaultValue) {
    this.key = key;
    this.configPropertyType = configPropertyType;
    this.defaultValue = defaultValue;
  }
  
  /**
   * Retrieves the key representing the configuration setting.
   *
   * @return The key of the configuration setting.
   */
  public String getKey() {
    return key;
  }

  /**
   * Retrieves the type of the configuration property.
   *
   * @return The type of the configuration property.
   */
  public String getConfigPropertyType() {
    return configPropertyType;
  }

  /**
   * Retrieves the default value of the configuration setting.
   *
   * @return The default value of the setting
   */
  public String getDefaultValue() {
    return defaultValue;
  }

}
