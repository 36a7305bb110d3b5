package com.inet.plugin.webapi.api.mcp;

import com.inet.annotations.InternalApi;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Context passed to an {@link McpToolProvider} during {@code tools/call}.
 *
 * @param request the current HTTP request, allowing the tool provider to do its own authorization
 * @param sessionId the MCP session id invoking the tool
 */
@InternalApi
public record McpCallContext(@Nonnull HttpServletRequest request, @Nonnull String sessionId) {

    /**
     * Create a call context.
     *
     * @param request the current HTTP request
     * @param sessionId the MCP session id invoking the tool
     */
    public McpCallContext {
        // Both components are checked here, so providers can rely on request and sessionId never
        // being null. A null fails construction with a NullPointerException.
        Objects.requireNonNull(request);
        Objects.requireNonNull(sessionId);
    }

}
