package com.inet.plugin.ai.operative;

import com.inet.plugin.ai.api.AIToolEvent;
import com.inet.plugin.ai.api.AIToolEventSink;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Mirrors the events of a streamed run to the tool event sink of the AI request: start as {@code tool_start}, output as
 * {@code tool_delta} (or {@code tool_call} for a command), done as {@code tool_done}, error as {@code tool_error}.
 * Heartbeats are not passed on.
 */
public final class AIToolEventAdapter implements RunEventListener {

    private final AIToolEventSink sink;
    private final String toolName;

    /**
     * @param sink the sink of the AI request
     * @param toolName the tool name the events carry
     */
    public AIToolEventAdapter( @Nonnull AIToolEventSink sink, @Nonnull String toolName )
    {
        this.sink = sink;
        this.toolName = toolName;
    }

    @Override
    public void onEvent( @Nonnull RunStreamEvent event )
    {
        Map<String, Object> payload = new LinkedHashMap<>();
        AIToolEvent.Kind kind;
        switch( event ) {
            case RunStreamEvent.StartEvent start -> {
                kind = AIToolEvent.Kind.tool_start;
                putIfSet( payload, "session_id", start.getSessionId() );
            }
            case RunStreamEvent.CodexEvent codex -> {
                if( "command".equals( codex.getKind() ) ) {
                    kind = AIToolEvent.Kind.tool_call;
                    payload.put( "phase", "start" );
                    putIfSet( payload, "name", codex.getText() );
                } else {
                    kind = AIToolEvent.Kind.tool_delta;
                    putIfSet( payload, "text", codex.getText() );
                    putIfSet( payload, "kind", codex.getKind() );
                }
            }
            case RunStreamEvent.HeartbeatEvent heartbeat -> {
                return;
            }
            case RunStreamEvent.DoneEvent done -> {
                kind = AIToolEvent.Kind.tool_done;
                payload.put( "exit_code", done.getExitCode() );
                putIfSet( payload, "last_message", done.getLastMessage() );
            }
            case RunStreamEvent.ErrorEvent error -> {
                kind = AIToolEvent.Kind.tool_error;
                putIfSet( payload, "code", error.getCode() );
                putIfSet( payload, "message", error.getMessage() );
            }
        }
        sink.onEvent( new AIToolEvent( toolName, kind, payload ) );
    }

    private static void putIfSet( @Nonnull Map<String, Object> payload, @Nonnull String key, Object value )
    {
        if( value != null ) {
            payload.put( key, value );
        }
    }
}
