package com.inet.plugin.ai.operative;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The outcome of a streamed run, folded from its events by {@link ResponseAccumulator}.
 */
public final class RunResult {

    private final int exitCode;
    private final String sessionId;
    private final String finalText;
    private final long durationMs;
    private final String error;
    private final String errorMessage;

    /**
     * @param exitCode the exit code, -1 without a {@code done} event
     * @param sessionId the session id of the run, may be null
     * @param finalText the last message of the run, may be null
     * @param durationMs the duration the sidecar reported
     * @param error the code of an {@code error} event, or null
     * @param errorMessage the message of an {@code error} event, or null
     */
    public RunResult( int exitCode, @Nullable String sessionId, @Nullable String finalText, long durationMs, @Nullable String error,
            @Nullable String errorMessage )
    {
        this.exitCode = exitCode;
        this.sessionId = sessionId;
        this.finalText = finalText;
        this.durationMs = durationMs;
        this.error = error;
        this.errorMessage = errorMessage;
    }

    /**
     * @return the code of the error event, or {@code null} if the run did not fail
     */
    public @Nullable String getError( )
    {
        return error;
    }

    /**
     * @return the message of the error event, or {@code null}
     */
    public @Nullable String getErrorMessage( )
    {
        return errorMessage;
    }

    /**
     * The same shape as the blocking answer of the sidecar: {@code exitCode}, {@code sessionId}, {@code lastMessage},
     * {@code durationMs}, and {@code error}/{@code errorMessage} for a failed run.
     *
     * @return the result as map
     */
    public @Nonnull Map<String, Object> toMap( )
    {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put( "exitCode", exitCode );
        map.put( "sessionId", sessionId );
        map.put( "lastMessage", finalText );
        map.put( "durationMs", durationMs );
        if( error != null ) {
            map.put( "error", error );
            map.put( "errorMessage", errorMessage );
        }
        return map;
    }
}
