/*
 * Starts the outside services and a host with an admin bearer token, one GPT provider and one
 * operative node, n1, whose base URL is the services' /operative path. The OperativeRun tool is
 * driven both through the AI (ask) and directly (run), to check the streamed events, the reuse of
 * a session per chat, and the new session started when a node's sidecar no longer knows it.
 * Service methods and settings validation are then checked over HTTP, and node choice, event
 * mapping and result gathering are checked in-process. Tests that change the node list write
 * nodes(services) back in finally blocks, so that later tests still find n1 at the shared
 * services.
 */
package com.inet.plugin.ai.operative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolEvent;
import com.inet.plugin.ai.api.AIToolEventScope;
import com.inet.plugin.ai.api.AIToolEventSink;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.stub.Launcher;
import com.inet.stub.services.OutsideServices;

/** The jobs of the operative plug-in as the start loads it, against the sidecar stand-in; then the rules they rest on. */
public class OperativeTest {

    static Server services;

    static Launcher.Host host;

    /**
     * This must match the host.admin.token given at start; send passes it as the Authorization
     * header.
     */
    static final String ADMIN = "Bearer admin-token";

    @BeforeAll
    static void start() throws Exception {
        services = OutsideServices.start( 0 );
        // The GPT URL is a system property set before the host starts, not an entry in the start
        // map.
        System.setProperty( "ai.openai.url", "http://127.0.0.1:" + OutsideServices.port( services ) );
        String gpt = "[{\"displayname\":\"GPT\",\"key\":\"GPT\",\"apikey\":\"k\",\"gptmodel\":\"gpt-4o\",\"maxContentSize\":\"0\"}]";
        host = Launcher.start( Map.of( "host.admin.token", "admin-token", "ai.providers", gpt, "ai.operative.nodes", nodes( services ) ) );
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        services.stop();
    }

    /**
     * Builds the JSON node list with the single node n1 at the given server's port. It is used at
     * start, to move n1 to another server, and to move it back.
     */
    static String nodes( Server sidecar ) {
        return "[{\"id\":\"n1\",\"baseUrl\":\"http://127.0.0.1:" + OutsideServices.port( sidecar ) + "/operative\",\"token\":\"operative-token\"}]";
    }

    /**
     * Every request is a POST. A null auth sends no Authorization header, which is how the 403
     * checks are made.
     */
    static HttpResponse<String> send( String path, String auth, String body ) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( host.url() + path ) ).POST( HttpRequest.BodyPublishers.ofString( body ) );
        if( auth != null ) {
            request.header( "Authorization", auth );
        }
        return HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    @SuppressWarnings( "unchecked" )
    static Map<String, Object> run( AITool tool, Map<String, Object> parameters ) throws AIToolException {
        // The parameters are copied into a HashMap because Map.of results are immutable. The
        // tool's result map nests the run's answer under "response".
        return (Map<String, Object>)((Map<String, Object>)tool.call( new HashMap<>( parameters ) )).get( "response" );
    }

    /** @return the answer of the AI to a request "n1" that must call the tool (the LLM stand-in fills node and stdin with "n1") */
    static String ask( AITool tool, AIToolEventSink sink ) throws Exception {
        CompletableFuture<AIResponse> answer = new CompletableFuture<>();
        // The response handler completes the future. A null sink means no tool events; otherwise
        // the events go to the sink.
        AIRequest request = new AIRequest( "test", "n1", answer::complete, null, List.of( tool ) );
        // Forcing the tool makes the model call OperativeRun instead of answering itself.
        request.setForceTool( true );
        request.setToolEventHandler( sink );
        AIProviderManager.getInstance().getCommunicator( "GPT" ).runRequest( request );
        // The test fails if no answer arrives within 20 seconds.
        return answer.get( 20, TimeUnit.SECONDS ).getResponseText();
    }

    @Test
    void operativeRunTool() throws Exception {
        // get() fails the test if no registered tool is named OperativeRun.
        AITool tool = ServerPluginManager.getInstance().get( AITool.class ).stream().filter( t -> t.getName().equals( "OperativeRun" ) ).findFirst().get();
        // the AI calls the tool: blocking without an event sink, streamed into the sink with one
        assertTrue( ask( tool, null ).contains( "echo #1: n1" ) );
        List<AIToolEvent> streamed = new ArrayList<>();
        assertTrue( ask( tool, streamed::add ).contains( "echo #1: n1" ) );
        // With a sink, the model's call adds tool_call in front of the run's own start, delta and
        // done events.
        assertEquals( "[tool_call, tool_start, tool_delta, tool_done]", streamed.stream().map( AIToolEvent::kind ).toList().toString() );

        // the session is kept per chat
        Map<String, Object> first = run( tool, Map.of( "stdin", "hello", "chatId", "chat-45" ) );
        // "#1" shows a new session on the node for chat-45.
        assertEquals( "echo #1: hello", first.get( "lastMessage" ) );

        // with an event sink the run streams, and the next call of the chat resumes its session
        List<AIToolEvent> events = new ArrayList<>();
        Map<String, Object> second;
        // The scope gives the direct call an event sink for the run and is closed after it by
        // try-with-resources.
        try( AIToolEventScope scope = AIToolEventScope.open( events::add ) ) {
            second = run( tool, Map.of( "stdin", "again", "chatId", "chat-45" ) );
        }
        assertEquals( "echo #2: again", second.get( "lastMessage" ) );
        // The same session id and "#2" show that the second call resumed the first call's session.
        assertEquals( first.get( "sessionId" ), second.get( "sessionId" ) );
        // Compared with ask, there is no tool_call event, because no model made this call. Index 2
        // is tool_done, which carries the final message.
        assertEquals( "[tool_start, tool_delta, tool_done]", events.stream().map( AIToolEvent::kind ).toList().toString() );
        assertEquals( "echo #2: again", events.get( 2 ).payload().get( "last_message" ) );

        // the node moves to a fresh sidecar that lost the session: the call runs once more as a new session
        Server fresh = OutsideServices.start( 0 );
        try {
            send( "host/config/save?category=category.ai.operative", ADMIN, new Json().toJson( Map.of( "ai.operative.nodes", nodes( fresh ) ) ) );
            Map<String, Object> third = run( tool, Map.of( "stdin", "lost", "chatId", "chat-45" ) );
            // "#1" and a new session id show the run was repeated as a new session.
            assertEquals( "echo #1: lost", third.get( "lastMessage" ) );
            assertNotEquals( first.get( "sessionId" ), third.get( "sessionId" ) );
        } finally {
            // The node is moved back before the fresh server stops, so later tests reach n1 at the
            // shared services.
            send( "host/config/save?category=category.ai.operative", ADMIN, new Json().toJson( Map.of( "ai.operative.nodes", nodes( services ) ) ) );
            fresh.stop();
        }

        // An unknown node fails before any run; a missing stdin fails with a message that names
        // it.
        assertTrue( assertThrows( AIToolException.class, () -> tool.call( new HashMap<>( Map.of( "stdin", "x", "node", "n9" ) ) ) ).getMessage().contains( "Unknown operative node" ) );
        assertTrue( assertThrows( AIToolException.class, () -> tool.call( new HashMap<>( Map.of( "node", "n1" ) ) ) ).getMessage().contains( "stdin" ) );
    }

    @Test
    void serviceMethods() throws Exception {
        for( String method : List.of( "ai.operative.health", "ai.operative.probeRun" ) ) {
            // Both methods answer with the node id and a config status of "ok" for the admin.
            HttpResponse<String> answer = send( "api?method=" + method, ADMIN, "{\"nodeId\":\"n1\"}" );
            assertEquals( 200, answer.statusCode(), answer.body() );
            Map<?, ?> result = new Json().fromJson( answer.body(), Map.class );
            assertEquals( "n1", result.get( "nodeId" ) );
            assertEquals( "ok", ((Map<?, ?>)result.get( "config" )).get( "status" ) );
            // Without a token, each method is refused with 403.
            assertEquals( 403, send( "api?method=" + method, null, "{\"nodeId\":\"n1\"}" ).statusCode() );
        }
        // Only "not 200" is checked for an unknown node, not the exact code.
        assertNotEquals( 200, send( "api?method=ai.operative.health", ADMIN, "{\"nodeId\":\"n9\"}" ).statusCode() );
    }

    @Test
    void settingsPage() throws Exception {
        String dialog = "host/config/validate?category=ai.operative.node.action";
        // A valid new node yields an empty list of field errors.
        assertEquals( "[]", send( dialog, ADMIN, "{\"newlyCreated\":\"true\",\"id\":\"n2\",\"baseUrl\":\"http://x\",\"token\":\"t\"}" ).body() );
        // " N1" collides with the existing n1, so ids are trimmed and compared ignoring case.
        // Blank baseUrl and token are reported as field errors as well.
        String body = send( dialog, ADMIN, "{\"newlyCreated\":\"true\",\"id\":\" N1\",\"baseUrl\":\"\",\"token\":\"\"}" ).body();
        assertTrue( body.contains( "\"baseUrl\"" ) && body.contains( "\"token\"" ) && body.contains( "operative.nodes.duplicate_id" ), body );

        String page = "host/config/save?category=category.ai.operative";
        // Each pair is a value and the message key it must cause: "[{" cannot be parsed, the
        // object lacks a token, and the array row "a" and object "A " name the same id after
        // trimming and ignoring case.
        for( String[] bad : new String[][] { { "[{", "invalid_json" }, { "[{\"id\":\"a\",\"baseUrl\":\"u\"}]", "missing_fields" },
                                             { "[[\"a\",\"u\",\"t\"],{\"id\":\"A \",\"baseUrl\":\"u\",\"token\":\"t\"}]", "duplicate_id" } } ) {
            HttpResponse<String> answer = send( page, ADMIN, new Json().toJson( Map.of( "ai.operative.nodes", bad[0] ) ) );
            assertEquals( 400, answer.statusCode() );
            assertTrue( answer.body().contains( "operative.nodes." + bad[1] ), answer.body() );
        }

        // item list rows come as arrays and are saved as objects
        String before = OperativeNode.loadConfiguredNodes().get( 0 ).getBaseUrl();
        // Item-list rows are positional arrays; the second row's fifth column is read back as the
        // node's request context.
        String rows = "[[\"n1\",\"" + before + "\",\"operative-token\"],[\"n2\",\"http://127.0.0.1:1/operative\",\"t2\",\"second\",\"Be brief.\"]]";
        assertEquals( 200, send( page, ADMIN, new Json().toJson( Map.of( "ai.operative.nodes", rows ) ) ).statusCode() );
        try {
            List<OperativeNode> saved = OperativeNode.loadConfiguredNodes();
            assertEquals( List.of( "n1", "n2" ), saved.stream().map( OperativeNode::getId ).toList() );
            assertEquals( "Be brief.", saved.get( 1 ).getRequestContext() );
        } finally {
            // Restores the one-node list so n2, which points at an unused port, is gone again.
            send( page, ADMIN, new Json().toJson( Map.of( "ai.operative.nodes", nodes( services ) ) ) );
        }
    }

    @Test
    void nodeChoiceByChat() {
        // The three nodes differ only by id, so assertSame shows which index was picked.
        List<OperativeNode> nodes = List.of( new OperativeNode( "a", "u", "t", "", "" ), new OperativeNode( "b", "u", "t", "", "" ),
                                             new OperativeNode( "c", "u", "t", "", "" ) );
        SessionStore sessions = new MemorySessionStore();
        // without a saved session the chat id's hash picks the node, also for a negative hash
        String chat = "polygenelubricants"; // hashCode is Integer.MIN_VALUE
        // floorMod(Integer.MIN_VALUE, 3) is 1, so node b is picked; the plain remainder would be
        // -2, which is not a valid index.
        assertSame( nodes.get( Math.floorMod( chat.hashCode(), 3 ) ), OperativeNode.pickSticky( chat, sessions, nodes ) );
        // a saved node wins while it is configured
        sessions.save( new SavedSession( chat, "C", "s1", Instant.now() ) );
        // Node "c" at index 2 is chosen, so the saved node id is matched ignoring case.
        assertSame( nodes.get( 2 ), OperativeNode.pickSticky( chat, sessions, nodes ) );
        // Without c in the list, the saved node is ignored and the hash decides:
        // floorMod(Integer.MIN_VALUE, 2) is 0, which gives node a.
        assertSame( nodes.get( Math.floorMod( chat.hashCode(), 2 ) ), OperativeNode.pickSticky( chat, sessions, nodes.subList( 0, 2 ) ) );
        // With no nodes configured, there is nothing to pick and the result is null.
        assertNull( OperativeNode.pickSticky( chat, sessions, List.of() ) );
    }

    @Test
    void eventMapping() {
        List<AIToolEvent> events = new ArrayList<>();
        AIToolEventAdapter adapter = new AIToolEventAdapter( events::add, "OperativeRun" );
        ResponseAccumulator accumulator = new ResponseAccumulator();
        // The adapter and the accumulator get the same five events in the same order.
        for( RunStreamEvent event : List.of( new RunStreamEvent.StartEvent( "s1" ), new RunStreamEvent.CodexEvent( "ls -l", "command" ),
                                             new RunStreamEvent.HeartbeatEvent(), new RunStreamEvent.CodexEvent( "text", "block" ),
                                             new RunStreamEvent.ErrorEvent( "session_not_found", "gone" ) ) ) {
            adapter.onEvent( event );
            accumulator.onEvent( event );
        }
        // Five events give four tool events, because the heartbeat maps to none.
        assertEquals( "[tool_start, tool_call, tool_delta, tool_error]", events.stream().map( AIToolEvent::kind ).toList().toString() );
        // The command event becomes a tool_call whose phase is start and whose name is the command
        // text.
        assertEquals( Map.of( "phase", "start", "name", "ls -l" ), events.get( 1 ).payload() );
        assertEquals( Map.of( "text", "text", "kind", "block" ), events.get( 2 ).payload() );
        RunResult result = accumulator.toResult();
        assertEquals( "session_not_found", result.getError() );
        assertEquals( "gone", result.getErrorMessage() );
        // The accumulator keeps the error code and message, and the session id from the start
        // event can still be read back from the result map.
        assertEquals( "s1", OperativeClient.extractSessionId( result.toMap() ) );
    }
}
