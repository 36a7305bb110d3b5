package com.inet.plugin.webapi.api;

import com.inet.annotations.InternalApi;

/**
 * Describes whether API requests should bypass persistent side effects.
 */
@InternalApi
public enum ApiPreviewMode {

    /**
     * API requests are executed normally.
     */
    DISABLED(false),

    /**
     * API requests are executed without persistent side effects.
     */
    ENABLED(true);

    /**
     * Fixed per constant: false for DISABLED, true for ENABLED.
     */
    private final boolean enabled;

    ApiPreviewMode(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns whether persistent side effects should be bypassed.
     *
     * @return true for preview mode.
     */
    public boolean isEnabled() {
        // Callers test this flag rather than comparing constants.
        return enabled;
    }
}
