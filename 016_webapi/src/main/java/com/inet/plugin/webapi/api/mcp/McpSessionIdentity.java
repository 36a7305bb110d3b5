package com.inet.plugin.webapi.api.mcp;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * An authenticated identity scoped to a single MCP session. Opened once via
 * {@link McpSessionIdentityProvider} when the session initializes and closed via {@link #close()} when the session
 * terminates or when the server shuts down. Tool providers retrieve it by casting the resolved {@code Principal} to
 * this type.
 *
 */
@InternalApi
public interface McpSessionIdentity extends AutoCloseable {

    /**
     * The core account this session acts as.
     *
     * @return the account id, never {@code null}
     */
    @Nonnull
    GUID getAccountID();

    /**
     * Releases all resources held by the session identity (for example a broker connection). Must not fail the
     * teardown of the session or the server.
     */
    @Override
    void close();

}
