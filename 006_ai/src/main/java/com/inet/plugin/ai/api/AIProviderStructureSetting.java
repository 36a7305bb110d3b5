package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;

/**
 * The holder for settings of a {@link AIProviderType}.
 */
@PublicApi
public class AIProviderStructureSetting {
    /**
     * Nothing can change these fields after construction, because there are no setters.
     */
    private String key;
    private String configPropertyType;
    private String defaultValue;

    /**
     * @param key the name of the setting, displayed in the admin area
     * @param configPropertyType the type of the variable in the admin area
     * @param defaultValue the default value to be displayed in the admin area
     */
    public AIProviderStructureSetting(String key, String configPropertyType, String defaultValue) {
        // Values are stored exactly as given, with no null checks. The property type is kept as a
        // String name.
        this.key = key;
        this.configPropertyType = configPropertyType;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the name of the setting as it will be displayed in the admin area.
     * @return the key of the setting.
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the type of the variable as a {@link String} name.
     * @return the type for this setting as a {@link String}
     */
    public String getConfigPropertyType() {
        return configPropertyType;
    }

    /**
     * @return the default value for this setting as a {@link String}
     */
    public String getDefaultValue() {
        return defaultValue;
    }
}
