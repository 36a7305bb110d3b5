package com.inet.plugin.ai.typesafe;

import com.inet.annotations.PublicApi;

/**
 * Raised when a TypeSafe API request fails with an HTTP error status.
 */
@PublicApi
public class TypeSafeApiException extends TypeSafeException {

    private final int statusCode;
    private final String responseBody;
    private final String requestId;

    /**
     * A new instance.
     *
     * @param statusCode HTTP status code returned by the API
     * @param responseBody response body returned by the API
     * @param requestId TypeSafe request id when available
     */
    public TypeSafeApiException(int statusCode, String responseBody, String requestId) {
        // The body is appended only when it is non-empty. For example, status 503 with a null body
        // gives "TypeSafe API request failed with HTTP status 503".
        super("TypeSafe API request failed with HTTP status " + statusCode + (responseBody == null || responseBody.isEmpty() ? "" : ": " + responseBody));
        this.statusCode = statusCode;
        // A null body is stored as "", so getResponseBody never returns null. requestId may remain
        // null.
        this.responseBody = responseBody == null ? "" : responseBody;
        this.requestId = requestId;
    }

    /**
     * @return HTTP status code returned by the API
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return response body returned by the API, never {@code null}
     */
    public String getResponseBody() {
        return responseBody;
    }

    /**
     * @return TypeSafe request id when available
     */
    public String getRequestId() {
        return requestId;
    }
}
