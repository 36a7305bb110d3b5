package com.inet.plugin.ai.operative;

import javax.annotation.Nullable;

/**
 * One event of a streamed run. On the wire each is a server-sent event whose name is {@code start}, {@code output},
 * {@code heartbeat}, {@code done} or {@code error} and whose data is a JSON object with the fields below.
 */
public sealed interface RunStreamEvent {

    /** {@code start {sessionId}}: the run began; a new or the resumed session. */
    final class StartEvent implements RunStreamEvent {
        private final String sessionId;

        public StartEvent( @Nullable String sessionId )
        {
            this.sessionId = sessionId;
        }

        public @Nullable String getSessionId( )
        {
            return sessionId;
        }
    }

    /** {@code output {text, kind}}: live output of the agent; kind {@code block} for a paragraph of its own, {@code command} for a command it starts. */
    final class CodexEvent implements RunStreamEvent {
        private final String text;
        private final String kind;

        public CodexEvent( @Nullable String text, @Nullable String kind )
        {
            this.text = text;
            this.kind = kind;
        }

        public @Nullable String getText( )
        {
            return text;
        }

        public @Nullable String getKind( )
        {
            return kind;
        }
    }

    /** {@code heartbeat {}}: the run is still alive. */
    final class HeartbeatEvent implements RunStreamEvent {
    }

    /** {@code done {exitCode, sessionId, lastMessage, durationMs}}: the run ended. */
    final class DoneEvent implements RunStreamEvent {
        private final int exitCode;
        private final String sessionId;
        private final String lastMessage;
        private final long durationMs;

        public DoneEvent( int exitCode, @Nullable String sessionId, @Nullable String lastMessage, long durationMs )
        {
            this.exitCode = exitCode;
            this.sessionId = sessionId;
            this.lastMessage = lastMessage;
            this.durationMs = durationMs;
        }

        public int getExitCode( )
        {
            return exitCode;
        }

        public @Nullable String getSessionId( )
        {
            return sessionId;
        }

        public @Nullable String getLastMessage( )
        {
            return lastMessage;
        }

        public long getDurationMs( )
        {
            return durationMs;
        }
    }

    /** {@code error {code, message}}: the run failed, e.g. code {@code session_not_found}. */
    final class ErrorEvent implements RunStreamEvent {
        private final String code;
        private final String message;

        public ErrorEvent( @Nullable String code, @Nullable String message )
        {
            this.code = code;
            this.message = message;
        }

        public @Nullable String getCode( )
        {
            return code;
        }

        public @Nullable String getMessage( )
        {
            return message;
        }
    }
}
