/*
 * Answers each POST in the shape of the Claude messages service: after the method and header
 * checks it parses the body with StubLlm.parse, builds either a tool_use block or a text answer
 * from the last message and last user text, and sends it whole as JSON or as events on one content
 * block at index 0.
 */
package com.inet.stub.services;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Claude messages service (POST /v1/messages). It needs the headers "x-api-key" and
 * "anthropic-version" and a message list.
 * <ul>
 * <li>When tools are offered, the last message carries no tool result, and either the tool choice is
 * "any" (the first tool) or the last user text names a tool, the answer is one tool_use block of that
 * tool, its required parameters filled by their types.</li>
 * <li>After a tool result the answer is "tool result: " and the result.</li>
 * <li>Otherwise the answer is "echo: " and the last user text.</li>
 * </ul>
 * With "stream": true the answer is sent as "event:"/"data:" server-sent events, the text or the tool
 * input in two or more deltas, ending with message_stop.
 */
public class ClaudeMessagesHandler extends HttpServlet {

    private static final Gson GSON = new Gson();

    private final AtomicInteger ids = new AtomicInteger();

    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        if( !"POST".equals( req.getMethod() ) ) {
            send( resp, 405, error( "Only POST is supported" ) );
            return;
        }
        String key = req.getHeader( "x-api-key" );
        if( key == null || key.isBlank() ) {
            // Any non-blank key passes, and the error type is invalid_request_error, whereas
            // Claude checks the key and answers 401 with authentication_error.
            send( resp, 401, error( "x-api-key header is required" ) );
            return;
        }
        if( req.getHeader( "anthropic-version" ) == null ) {
            send( resp, 400, error( "anthropic-version header is required" ) );
            return;
        }
        Map<?, ?> request = StubLlm.parse( req );
        // Unlike Claude, which rejects a request without max_tokens, this stub checks only for a
        // non-empty messages list.
        if( request == null || !(request.get( "messages" ) instanceof List<?> messages) || messages.isEmpty() ) {
            send( resp, 400, error( "messages: field required" ) );
            return;
        }
        String id = "msg_" + ids.incrementAndGet();
        Map<String, Object> toolUse = toolUse( request, messages );
        String text = toolUse == null ? answerText( messages ) : null;
        if( Boolean.TRUE.equals( request.get( "stream" ) ) ) {
            stream( resp, id, request.get( "model" ), text, toolUse );
            return;
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put( "id", id );
        response.put( "type", "message" );
        response.put( "role", "assistant" );
        response.put( "model", request.get( "model" ) );
        response.put( "content", List.of( toolUse != null ? toolUse : Map.of( "type", "text", "text", text ) ) );
        // Claude also returns stop_sequence and a usage block with token counts; this stub leaves
        // both out.
        response.put( "stop_reason", toolUse == null ? "end_turn" : "tool_use" );
        send( resp, 200, response );
    }

    /**
     * @return the tool_use block to answer with, or null for a text answer
     */
    private static Map<String, Object> toolUse( Map<?, ?> request, List<?> messages ) {
        if( !(request.get( "tools" ) instanceof List<?> tools) || tools.isEmpty() || !toolResult( messages.get( messages.size() - 1 ) ).isEmpty() ) {
            return null;
        }
        // A tool_choice of type tool, which in Claude forces the named tool, is not treated as
        // forced here.
        boolean forced = request.get( "tool_choice" ) instanceof Map<?, ?> choice && "any".equals( choice.get( "type" ) );
        Map<?, ?> tool = StubLlm.pickTool( tools, forced, lastUserText( messages ) );
        if( tool == null ) {
            return null;
        }
        Map<String, Object> block = new LinkedHashMap<>();
        block.put( "type", "tool_use" );
        block.put( "id", "toolu_" + Integer.toHexString( System.identityHashCode( tool ) ) );
        block.put( "name", tool.get( "name" ) );
        block.put( "input", StubLlm.arguments( tool.get( "input_schema" ), lastUserText( messages ) ) );
        return block;
    }

    private static String answerText( List<?> messages ) {
        String result = toolResult( messages.get( messages.size() - 1 ) );
        return result.isEmpty() ? "echo: " + lastUserText( messages ) : "tool result: " + result;
    }

    /**
     * @return the joined tool_result contents of a message, empty if it holds none
     */
    private static String toolResult( Object message ) {
        StringBuilder result = new StringBuilder();
        if( message instanceof Map<?, ?> map && map.get( "content" ) instanceof List<?> blocks ) {
            for( Object block : blocks ) {
                if( block instanceof Map<?, ?> b && "tool_result".equals( b.get( "type" ) ) ) {
                    result.append( b.get( "content" ) );
                }
            }
        }
        return result.toString();
    }

    private static String lastUserText( List<?> messages ) {
        for( int i = messages.size() - 1; i >= 0; i-- ) {
            if( messages.get( i ) instanceof Map<?, ?> map && "user".equals( map.get( "role" ) ) ) {
                Object content = map.get( "content" );
                if( content instanceof String text ) {
                    return text;
                }
                if( content instanceof List<?> blocks ) {
                    for( Object block : blocks ) {
                        if( block instanceof Map<?, ?> b && "text".equals( b.get( "type" ) ) ) {
                            return String.valueOf( b.get( "text" ) );
                        }
                    }
                }
            }
        }
        return "";
    }

    private static void stream( HttpServletResponse resp, String id, Object model, String text, Map<String, Object> toolUse ) throws IOException {
        resp.setStatus( 200 );
        resp.setContentType( "text/event-stream" );
        OutputStream out = resp.getOutputStream();
        event( out, "message_start", Map.of( "type", "message_start", "message", Map.of( "id", id, "type", "message", "role", "assistant",
                                                                                          "model", String.valueOf( model ), "content", List.of() ) ) );
        event( out, "ping", Map.of( "type", "ping" ) );
        List<Map<String, Object>> deltas = new ArrayList<>();
        if( toolUse == null ) {
            event( out, "content_block_start", Map.of( "type", "content_block_start", "index", 0, "content_block", Map.of( "type", "text", "text", "" ) ) );
            for( String piece : StubLlm.halves( text ) ) {
                deltas.add( Map.of( "type", "text_delta", "text", piece ) );
            }
        } else {
            event( out, "content_block_start", Map.of( "type", "content_block_start", "index", 0, "content_block",
                                                       Map.of( "type", "tool_use", "id", toolUse.get( "id" ), "name", toolUse.get( "name" ), "input", Map.of() ) ) );
            for( String piece : StubLlm.halves( GSON.toJson( toolUse.get( "input" ) ) ) ) {
                deltas.add( Map.of( "type", "input_json_delta", "partial_json", piece ) );
            }
        }
        for( Map<String, Object> delta : deltas ) {
            event( out, "content_block_delta", Map.of( "type", "content_block_delta", "index", 0, "delta", delta ) );
        }
        event( out, "content_block_stop", Map.of( "type", "content_block_stop", "index", 0 ) );
        event( out, "message_delta", Map.of( "type", "message_delta", "delta", Map.of( "stop_reason", toolUse == null ? "end_turn" : "tool_use" ) ) );
        event( out, "message_stop", Map.of( "type", "message_stop" ) );
    }

    private static void event( OutputStream out, String name, Map<String, Object> data ) throws IOException {
        out.write( ("event: " + name + "\ndata: " + GSON.toJson( data ) + "\n\n").getBytes( StandardCharsets.UTF_8 ) );
        out.flush();
    }

    private static Map<String, Object> error( String message ) {
        return Map.of( "type", "error", "error", Map.of( "type", "invalid_request_error", "message", message ) );
    }

    private static void send( HttpServletResponse resp, int status, Object body ) throws IOException {
        StubLlm.send( resp, status, GSON.toJson( body ) );
    }
}
