package com.inet.plugin.ai.api;

import com.inet.plugin.ai.AIServerPlugin;

import io.modelcontextprotocol.spec.McpSchema;

/**
 * Forward MCP log notifications to the plugin logger with matching levels.
 */
public class McpLogForwarder {
    /**
     * Log the notification from the MCP server at the correct level.
     * @param notification the data with log level and message.
     */
    public static void logNotification(McpSchema.LoggingMessageNotification notification)
    {
        // data() is used as the log message.
        String msg = notification.data();
        switch (notification.level())
        {
            case INFO:
                AIServerPlugin.LOGGER.info(msg);
                break;
            case DEBUG:
                AIServerPlugin.LOGGER.debug(msg);
                break;
            case WARNING:
                AIServerPlugin.LOGGER.warn(msg);
                break;
            // Every level other than INFO, DEBUG and WARNING is logged as an error.
            default:
                AIServerPlugin.LOGGER.error(msg);
        }
    }
}
