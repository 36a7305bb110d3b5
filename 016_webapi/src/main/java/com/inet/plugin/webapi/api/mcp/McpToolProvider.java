package com.inet.plugin.webapi.api.mcp;

import com.inet.annotations.InternalApi;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contract for contributing MCP tools to the {@code /mcp} endpoint exposed by the {@code com.inet.plugin.mcp} module.
 * <p>
 * Implementations are registered as OSGi services so that other plugins can expose their functionality to an MCP client.
 * The {@code com.inet.plugin.mcp} module discovers these services and presents them as MCP tools, enforcing cross-plugin
 * tool-name uniqueness: a tool whose name collides with an already registered tool is rejected and the MCP endpoint
 * fails to start.
 *
 */
@InternalApi
public interface McpToolProvider {

    /**
     * Returns the unique tool name that appears in {@code tools/list} and is used on {@code tools/call}. Called for
     * every tool discovery, so it must be cheap and must not block.
     *
     * @return the tool name, never {@code null}
     */
    @Nonnull
    String getName();

    /**
     * Returns the human- and LLM-readable tool description. Called for every tool discovery, so it must be cheap and
     * must not block.
     *
     * @return the tool description, never {@code null}
     */
    @Nonnull
    String getDescription();

    /**
     * Returns the tool's input JSON schema (without the {@code $schema} entry, as recommended for MCP). Called for
     * every tool discovery, so it must be cheap and must not block.
     *
     * @return the input schema, never {@code null}
     */
    @Nonnull
    Map<String, Object> getInputSchema();

    /**
     * Whether this tool only reads data. Read-only tools are presented first to the calling LLM in randomized order;
     * destructive or write tools follow right after.
     *
     * @return {@code true} if the tool is read-only
     */
    boolean isReadOnly();

    /**
     * Marks the tool as having side effects. Override to return {@code true} for tools that delete or modify existing
     * data.
     *
     * @return {@code true} for a destructive tool; {@code false} by default
     */
    default boolean isDestructive() {
        // Default false assumes the tool changes no existing data. A tool that deletes or modifies
        // data must override this; isReadOnly alone does not express it.
        return false;
    }

    /**
     * Marks the tool as interacting with an open world of external entities. Override to return {@code true} for tools
     * that fetch from or send to external systems.
     *
     * @return {@code true} for a tool interacting with the open world; {@code false} by default
     */
    default boolean isOpenWorld() {
        // Default false: unless overridden, the tool is presented as not reaching external
        // systems.
        return false;
    }

    /**
     * Returns the tool's {@code _meta} extensions. Called for every tool discovery, so it must be cheap and must not
     * block.
     *
     * @return the tool meta data, never {@code null}
     */
    @Nonnull
    default Map<String, Object> getMeta() {
        // The shared empty map is immutable, so callers must not add entries to the default
        // result.
        return Collections.emptyMap();
    }

    /**
     * Returns an exact declared {@code /api} path prefix whose APIs can satisfy the redirect this tool triggers. The
     * {@code com.inet.plugin.mcp} module consults this before dispatching a tool call and answers the call with HTTP
     * 401 (so the MCP OAuth flow re-authorizes the client) instead of forwarding a call that would fail with a
     * cross-service redirect to the gateway. APIs are registered on the relative short path and the deployment context
     * may add a further prefix, so the path is matched as a suffix up to a segment
     * boundary. The overload declares the path as a literal string constant of the declaring class so the dependency
     * analysis can recognize it as a definite producer dependency. Use an empty string for scope-free APIs.
     *
     * @return the authentication API path, or {@code null} when the tool does not trigger redirects
     * @see #isAvailable(McpCallContext)
     */
    @Nullable
    default String getAuthenticationPath() {
        // null and an empty string mean different things. null skips the pre-dispatch 401 check
        // entirely; an empty string declares a scope-free API.
        return null;
    }

    /**
     * Determines whether this tool is currently offered via {@code tools/list} for the given session. The module calls
     * this for every {@code tools/list} to filter the tool set.
     *
     * @param context the call context of the current session
     * @return {@code true} if the tool is offered to this session
     */
    default boolean isAvailable(@Nonnull McpCallContext context) {
        // Default true offers the tool in every session. Because this runs on every tools/list,
        // overrides must stay cheap.
        return true;
    }

    /**
     * Executes the tool with the given raw arguments. The tool is expected to validate and coerce its own typed
     * arguments against {@link #getInputSchema()}.
     *
     * @param arguments the raw arguments from the {@code tools/call} request
     * @param context the call context of the current session
     * @return the tool result, never {@code null}
     * @throws Exception on unexpected failures; the module maps them to a tool with {@code isError: true}
     */
    @Nonnull
    McpToolResult call(@Nonnull Map<String, Object> arguments, @Nonnull McpCallContext context) throws Exception;

}
