package com.inet.plugin.taskplanner.cowork.server.util;

import com.inet.config.ConfigKey;
import com.inet.http.ClientMessageException;

/**
 * Exception thrown on Config Errors
 */
public class CoWorkConfigException extends ClientMessageException {

    /**
     * Can be null. The validation passes it on as is, so the message is only tied to a
     * configuration item when a key is given.
     */
    private ConfigKey configKey;

    /**
     * Construct the Exception with the message and configkey
     * 
     * @param message user visible message
     * @param configKey to mark failed configuration item, can be null
     */
    public CoWorkConfigException(String message, ConfigKey configKey) {
        super(message);
        this.configKey = configKey;
    }

    /**
     * @return config key to mark the configuration item, or null if no context is known
     */
    public ConfigKey getConfigKey() {
        return configKey;
    }

}
