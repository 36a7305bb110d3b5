package com.inet.plugin.webapi.api;

import com.inet.annotations.InternalApi;

/**
 * Supported HTTP methods for API operations.
 */
@InternalApi
public enum ApiHttpMethod {
    /**
     * HTTP GET.
     */
    GET,
    /**
     * HTTP POST.
     */
    POST,
    /**
     * HTTP PUT.
     */
    PUT,
    /**
     * HTTP PATCH.
     */
    PATCH,
    /**
     * HTTP DELETE.
     */
    DELETE,
    /**
     * The separate semicolon ends the constant list; new methods are added above it.
     */
    ;
}
