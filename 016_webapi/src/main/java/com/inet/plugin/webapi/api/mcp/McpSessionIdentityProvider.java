package com.inet.plugin.webapi.api.mcp;

import com.inet.annotations.InternalApi;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Twin of {@link McpToolProvider} for authentication: opens a per-session {@link McpSessionIdentity} from the
 * credentials used to initialize the MCP session. Providers register as OSGi services and a module serves each MCP
 * session bound to the identity of the one provider that claims the request.
 *
 */
@InternalApi
public interface McpSessionIdentityProvider {

    /**
     * Opens the session identity for the request used to initialize the MCP session. The provider extracts its own
     * credentials (Basic, JWT-Bearer, ...) from the request itself. A returned {@code null} means this provider does
     * not claim the request; the next registered provider is tried. The core resolves the {@code Principal} for the
     * returned identity; this method only authenticates.
     *
     * @param context the call context of the initialize request
     * @return the opened session identity, or {@code null} when this provider does not claim the request
     * @throws RuntimeException to reject the session; the module maps the failure to a {@code 401} response
     */
    @Nullable
    McpSessionIdentity open(@Nonnull McpCallContext context);

    /**
     * Returns the names of the tools this provider serves, or {@code null} when the provider cannot enumerate them.
     * The module uses this to filter {@code tools/list} for a session authenticated by this provider. {@code null}
     * keeps the facade's full tool list for that provider and disables the {@code tools/call} gate, mirroring the
     * opt-in capability of {@link McpToolProvider#isAvailable(McpCallContext)}. A provider that enumerates its tools
     * exposes every returned tool to its sessions.
     *
     * @return the served tool names, or {@code null} to keep the full tool list
     */
    @Nullable
    default Set<String> getToolNames() {
        // Default null means the provider cannot enumerate its tools. The session keeps the full
        // tool list and tools/call is not gated by name. An empty set is different: it enumerates
        // no tools, so nothing is exposed to the session.
        return null;
    }
}
