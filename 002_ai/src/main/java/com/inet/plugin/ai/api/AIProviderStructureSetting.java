package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;

/**
 * Object to represent a necessary structure setting. These structure setting are added to the config,
 * so the user can configure the need parameters (like api tokens, end points etc.).
 */
@PublicApi
public class AIProviderStructureSetting {

  /**
   * There are no setters, so a setting keeps the values given to the constructor.
   */
  private String key;

  private String configPropertyType;

  private String defaultValue;

  /**
   * Creates a new Object
   * 
   * @param key used to identify this config property
   * @param configPropertyType used to determine how the property is displayed in the UI and how the value is validated
   * @param defaultValue used for new configurations
   */
  public AIProviderStructureSetting(String key, String configPropertyType, String defaultValue) {
    // Stored as given with no null checks. Any of the three values may be null.
    this.key = key;
    this.configPropertyType = configPropertyType;
    this.defaultValue = defaultValue;
  }

  /**
   * @return key used to identify this config property
   */
  public String getKey() {
    return key;
  }

  /**
   * @return type used to determine how the property is displayed in the UI and how the value is validated.
   */
  public String getConfigPropertyType() {
    return configPropertyType;
  }

  /**
   * @return default value used for new configurations
   */
  public String getDefaultValue() {
    return defaultValue;
  }
}
