package com.inet.plugin.ai.operative;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One request to a sidecar's {@code POST /run}. Its JSON body holds {@code resumeSessionId} (only when a saved session
 * is resumed), {@code stdin}, {@code timeout} (seconds) and {@code cwd}.
 */
public final class RunRequest {

    private final String resumeSessionId;
    private final String stdin;
    private final int timeout;
    private final String cwd;

    private RunRequest( @Nullable String resumeSessionId, @Nonnull String stdin, int timeout, @Nonnull String cwd )
    {
        this.resumeSessionId = resumeSessionId;
        this.stdin = stdin;
        this.timeout = timeout;
        this.cwd = cwd;
    }

    /**
     * A turn that resumes a saved session.
     *
     * @param resumeSessionId the session id the sidecar returned earlier
     * @param stdin the request text
     * @param timeout the timeout in seconds
     * @param cwd the working directory on the sidecar, "" for its default
     * @return the request
     */
    public static @Nonnull RunRequest ofSession( @Nonnull String resumeSessionId, @Nonnull String stdin, int timeout, @Nonnull String cwd )
    {
        return new RunRequest( resumeSessionId, stdin, timeout, cwd );
    }

    /**
     * A first turn whose session id the caller keeps for its chat.
     *
     * @param stdin the request text
     * @param timeout the timeout in seconds
     * @param cwd the working directory on the sidecar, "" for its default
     * @return the request
     */
    public static @Nonnull RunRequest ofTracked( @Nonnull String stdin, int timeout, @Nonnull String cwd )
    {
        return new RunRequest( null, stdin, timeout, cwd );
    }

    /**
     * A run outside any chat. The sidecar sees the same request as for {@link #ofTracked}; only nobody keeps the session.
     *
     * @param stdin the request text
     * @param timeout the timeout in seconds
     * @param cwd the working directory on the sidecar, "" for its default
     * @return the request
     */
    public static @Nonnull RunRequest ofUntracked( @Nonnull String stdin, int timeout, @Nonnull String cwd )
    {
        return new RunRequest( null, stdin, timeout, cwd );
    }

    /**
     * @return the session id to resume, or {@code null} for a new session
     */
    public @Nullable String getResumeSessionId( )
    {
        return resumeSessionId;
    }

    /**
     * @return the timeout in seconds
     */
    public int getTimeout( )
    {
        return timeout;
    }

    /**
     * @return the JSON body of {@code POST /run}
     */
    @Nonnull Map<String, Object> toJsonBody( )
    {
        Map<String, Object> body = new LinkedHashMap<>();
        if( resumeSessionId != null ) {
            body.put( "resumeSessionId", resumeSessionId );
        }
        body.put( "stdin", stdin );
        body.put( "timeout", timeout );
        body.put( "cwd", cwd );
        return body;
    }
}
