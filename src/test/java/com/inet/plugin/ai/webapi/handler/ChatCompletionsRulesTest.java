/*
 * Checks the pure helpers of ChatCompletionsRequestHandler with in-memory maps and writers,
 * without a server. buildAIRequest turns a parsed chat completions body into an AIRequest.
 * createToolEventSink writes tool events as server-sent events, and buildChatChunk builds one
 * streamed chunk map.
 */
package com.inet.plugin.ai.webapi.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIToolEvent;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.api.ConversationStepType;

/** The rules of the OpenAI-shaped proxy: how a chat body becomes an AI request, and how the stream is framed. */
public class ChatCompletionsRulesTest {

    @Test
    void requestMapping() {
        // One body covers every mapping case at once: system messages in two letter cases, a user
        // message whose content is a list of text parts, an assistant message that carries only
        // tool calls, a tool result, a final user message, and a message with an unknown role
        // after it.
        Map<String, Object> body = Map.of( "messages", List.of( Map.of( "role", "system", "content", "A" ), //
                                                                Map.of( "role", "user", "content", List.of( Map.of( "type", "text", "text", "first" ), Map.of( "type", "text", "text", Map.of( "value", "part" ) ) ) ),
                                                                Map.of( "role", "assistant", "content", "", "tool_calls", List.of( Map.of( "id", "c1" ) ) ), //
                                                                Map.of( "role", "tool", "tool_call_id", "c1", "content", "42" ), //
                                                                Map.of( "role", "SYSTEM", "content", "B" ), //
                                                                Map.of( "role", "user", "content", "last" ), Map.of( "role", "critic", "content", "dropped" ) ),
                                           "tool_choice", "required",
                                           "tools", List.of( Map.of( "type", "function", "function", Map.of( "name", "other" ) ),
                                                             Map.of( "type", "function", "function", Map.of( "name", "connection_test" ) ) ) );
        AIRequest request = ChatCompletionsRequestHandler.buildAIRequest( body, response -> {} );
        // The user text is the content of the last user message, even though a message with an
        // unknown role follows it.
        assertEquals( "last", request.getUserText() );
        // Both system messages, "system" and "SYSTEM", are joined with a blank line, so the role
        // match ignores case; neither becomes a conversation step.
        assertEquals( "A\n\nB", request.getSystemPrompt() );
        List<ConversationStep> steps = request.getPreviousConversation();
        assertEquals( List.of( ConversationStepType.user, ConversationStepType.assistant, ConversationStepType.tool, ConversationStepType.user ),
                      steps.stream().map( ConversationStep::getStepType ).toList() );
        // The text parts of one message are joined with a newline; the second part's text is a
        // map, and its "value" supplies "part".
        assertEquals( "first\npart", steps.get( 0 ).getText() );
        // The assistant step keeps its single tool call although its content is empty.
        assertEquals( 1, steps.get( 1 ).getToolCalls().size() );
        assertEquals( "c1", steps.get( 2 ).getToolCallId() );
        // only the connection test is offered of the caller's tools
        assertEquals( List.of( "connection_test" ), request.getToolsToUse().stream().map( tool -> tool.getName() ).toList() );
        // A tool_choice of "required" both forces a tool call and limits the model to the tools
        // provided.
        assertTrue( request.isForceTool() && request.isLimitedToProvidedTools() );

        // A body without messages or tools, with an object tool_choice and "stream" given as the
        // string "true".
        request = ChatCompletionsRequestHandler.buildAIRequest( Map.of( "tool_choice", Map.of( "type", "function" ), "stream", "true" ), response -> {} );
        // With no user message the user text defaults to empty rather than null.
        assertEquals( "", request.getUserText() );
        // Without a "tools" entry the tool list is null, not an empty list.
        assertNull( request.getToolsToUse() );
        // Neither flag follows from an object tool_choice, and the string "true" does not turn
        // streaming on.
        assertFalse( request.isForceTool() || request.isLimitedToProvidedTools() || request.isStreaming() );
    }

    @Test
    void sseFraming() {
        // The one-element array lets the cancel callback, a lambda, record whether it ran.
        StringWriter out = new StringWriter();
        boolean[] failed = { false };
        ChatCompletionsRequestHandler.createToolEventSink( new PrintWriter( out ), new Object(), () -> failed[0] = true )
                                     .onEvent( new AIToolEvent( "weather", AIToolEvent.Kind.tool_done, Map.of( "result", "sunny" ) ) );
        // Each event is an "event:" line naming the kind, then a "data:" line with JSON holding
        // the tool, the kind and the payload, and a blank line that ends the event.
        assertEquals( "event: tool_done\ndata: {\"tool\":\"weather\",\"kind\":\"tool_done\",\"payload\":{\"result\":\"sunny\"}}\n\n", out.toString() );
        assertFalse( failed[0] );

        // a closed client cancels the request
        PrintWriter closed = new PrintWriter( new StringWriter() );
        // PrintWriter never throws on write; after close a write only sets its error state. The
        // failure the sink reports can therefore only come from that state.
        closed.close();
        ChatCompletionsRequestHandler.createToolEventSink( closed, new Object(), () -> failed[0] = true )
                                     .onEvent( new AIToolEvent( "weather", AIToolEvent.Kind.tool_start, Map.of() ) );
        assertTrue( failed[0] );

        // the role only on the first chunk, the closing chunk without content
        assertEquals( Map.of( "role", "assistant", "content", "Hel" ), delta( ChatCompletionsRequestHandler.buildChatChunk( "id1", 7, "Hel", null, true ) ) );
        assertEquals( Map.of( "content", "lo" ), delta( ChatCompletionsRequestHandler.buildChatChunk( "id1", 7, "lo", null, false ) ) );
        // Null content with the finish reason "stop" gives an empty delta, with the reason set on
        // the choice.
        Map<String, Object> last = ChatCompletionsRequestHandler.buildChatChunk( "id1", 7, null, "stop", false );
        assertEquals( Map.of(), delta( last ) );
        assertEquals( "stop", ((Map<?, ?>)((List<?>)last.get( "choices" )).get( 0 )).get( "finish_reason" ) );
        assertEquals( "chat.completion.chunk", last.get( "object" ) );
    }

    /**
     * Reads the delta of the first choice; the casts are needed because a chunk is a tree of plain
     * maps and lists.
     */
    private static Object delta( Map<String, Object> chunk ) {
        return ((Map<?, ?>)((List<?>)chunk.get( "choices" )).get( 0 )).get( "delta" );
    }
}
