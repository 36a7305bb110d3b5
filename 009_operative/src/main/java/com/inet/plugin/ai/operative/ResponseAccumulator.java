package com.inet.plugin.ai.operative;

import javax.annotation.Nonnull;

/**
 * Folds a stream of run events into one terminal outcome, as a {@link RunEventListener}.
 *
 * <ul>
 *   <li>{@code done} ⇒ {@code sessionId}, {@code lastMessage} (→ {@code finalText}),
 *       {@code exitCode}, {@code durationMs}.</li>
 *   <li>{@code error} ⇒ {@code errorCode} (= the event {@code code}), {@code errorMessage}
 *       (= the {@code message}).</li>
 *   <li>{@code codex}/{@code heartbeat} are live-tail only – not part of the outcome, ignored.</li>
 * </ul>
 * A leading {@code start} seeds the {@code sessionId} so a resumable id exists even if a failure
 * arrives before {@code done}; a {@code done}'s values override.
 */
public final class ResponseAccumulator implements RunEventListener {

    /**
     * -1 is the exit code reported while no done event has arrived, e.g. when only an error or
     * nothing was received.
     */
    private int exitCode = -1;
    private String sessionId;
    private String finalText;
    private long durationMs;
    private String errorCode;
    private String errorMessage;
    private boolean hasResult;

    /**
     * Later events overwrite earlier values. Two done events leave the second's exit code and
     * duration, but a null session id or last message in the second keeps the first's value.
     */
    @Override
    public void onEvent( @Nonnull RunStreamEvent event )
    {
        switch( event ) {
            case RunStreamEvent.StartEvent start -> {
                // Only the first non-null start id is kept. A later done with a session id still
                // replaces it.
                if( sessionId == null && start.getSessionId() != null ) {
                    sessionId = start.getSessionId();
                }
            }
            case RunStreamEvent.CodexEvent codex -> {
                // Live tail; not part of the outcome.
            }
            case RunStreamEvent.HeartbeatEvent heartbeat -> {
                // Liveness only.
            }
            // A done event replaces exitCode and durationMs unconditionally, even when they are
            // zero.
            case RunStreamEvent.DoneEvent done -> {
                exitCode = done.getExitCode();
                if( done.getSessionId() != null ) {
                    sessionId = done.getSessionId();
                }
                if( done.getLastMessage() != null ) {
                    finalText = done.getLastMessage();
                }
                durationMs = done.getDurationMs();
                hasResult = true;
            }
            case RunStreamEvent.ErrorEvent error -> {
                errorCode = error.getCode();
                errorMessage = error.getMessage();
                hasResult = true;
            }
        }
    }

    /**
     * Returns the folded terminal outcome.
     *
     * @return the result
     */
    public @Nonnull RunResult toResult( )
    {
        // Fields never set stay null, or 0 for durationMs, in the result.
        return new RunResult( exitCode, sessionId, finalText, durationMs, errorCode, errorMessage );
    }
}
