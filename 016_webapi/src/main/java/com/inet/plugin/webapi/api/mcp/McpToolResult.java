package com.inet.plugin.webapi.api.mcp;

import com.inet.annotations.InternalApi;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The outcome of a tool invocation via {@link McpToolProvider#call(Map, McpCallContext)}.
 *
 * @param text the human-readable result text rendered as {@code content}
 * @param structuredContent the machine-readable result rendered as {@code structuredContent}, or {@code null} if none
 * @param error {@code true} if the tool failed in a recoverable way; {@code text} then carries the error message
 */
@InternalApi
public record McpToolResult(
        @Nonnull String text,
        @Nullable Map<String, Object> structuredContent,
        boolean error ) {

    /**
     * Create a tool result.
     *
     * @param text the human-readable result text
     * @param structuredContent the machine-readable result or {@code null}
     * @param error whether the tool failed
     */
    public McpToolResult {
        // Only text is checked. structuredContent may be null on success as well as on error.
        Objects.requireNonNull(text);
    }

    /**
     * Creates a successful tool result.
     *
     * @param text the human-readable result text
     * @param structuredContent the machine-readable result or {@code null}
     * @return a successful tool result
     */
    @Nonnull
    public static McpToolResult success(@Nonnull String text, @Nullable Map<String, Object> structuredContent) {
        return new McpToolResult(text, structuredContent, false);
    }

    /**
     * Creates an error tool result.
     *
     * @param text the error message
     * @return an error tool result
     */
    @Nonnull
    public static McpToolResult error(@Nonnull String text) {
        // Error results never carry structured content, so the message has to go into text.
        return new McpToolResult(text, null, true);
    }
}
