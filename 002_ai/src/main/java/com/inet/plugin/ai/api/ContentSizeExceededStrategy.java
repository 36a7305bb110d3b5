package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;

/**
 * Strategy for handling content that exceeds the maximum allowed size for the AI provider.
 * 
 *
 */
@PublicApi
public enum ContentSizeExceededStrategy {
    /**
     * Send the content anyway, even if it exceeds the maximum allowed size.
     */
    SEND_ANYWAY,
    /**
     * Truncate content from the beginning.
     */
    TRUNCATE_FROM_BEGINNING,
    /**
     * Truncate content from the end.
     */
    TRUNCATE_FROM_END,
    /**
     * Truncate content from the center.
     */
    TRUNCATE_FROM_CENTER
}
