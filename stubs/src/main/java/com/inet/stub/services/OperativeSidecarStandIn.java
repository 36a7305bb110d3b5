package com.inet.stub.services;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Stand-in for an operative sidecar (not part of the plug-ins). It runs nothing: each turn of a session echoes its
 * stdin.
 * <ul>
 * <li>POST /run with "Authorization: Bearer TOKEN" and {"resumeSessionId"?, "stdin", "timeout", "cwd"}: a new session, or
 * the next turn of the resumed one. With "Accept: text/event-stream" the answer is the events start {sessionId},
 * output {text} (the stdin), heartbeat, done {exitCode, sessionId, lastMessage, durationMs}, or error {code, message};
 * otherwise one JSON object as done has. An unknown session is the error "session_not_found" (HTTP 404 without
 * stream).</li>
 * <li>GET /health: {"status":"ok","sessions":N}, no token needed.</li>
 * </ul>
 */
public class OperativeSidecarStandIn extends HttpServlet {

    private final String token;

    /** session id → the stdin of each turn */
    private final Map<String, List<String>> sessions = new ConcurrentHashMap<>();

    public OperativeSidecarStandIn( String token ) {
        this.token = token;
    }

    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        Json json = new Json();
        String path = String.valueOf( req.getPathInfo() );
        if( path.equals( "/health" ) && "GET".equals( req.getMethod() ) ) {
            answer( resp, 200, Map.of( "status", "ok", "sessions", sessions.size() ) );
            return;
        }
        if( !path.equals( "/run" ) || !"POST".equals( req.getMethod() ) ) {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        if( !("Bearer " + token).equals( req.getHeader( "Authorization" ) ) ) {
            answer( resp, 401, error( "unauthorized", "missing or wrong bearer token" ) );
            return;
        }
        long started = System.currentTimeMillis();
        Map<?, ?> body;
        try {
            body = json.fromJson( req.getInputStream(), Map.class );
        } catch( JsonException e ) {
            answer( resp, 400, error( "bad_request", e.getMessage() ) );
            return;
        }
        if( !(body.get( "stdin" ) instanceof String stdin) || stdin.isBlank() ) {
            answer( resp, 400, error( "bad_request", "stdin is required" ) );
            return;
        }
        boolean stream = String.valueOf( req.getHeader( "Accept" ) ).contains( "text/event-stream" );
        String sessionId = body.get( "resumeSessionId" ) instanceof String id ? id : null;
        List<String> turns = sessionId != null ? sessions.get( sessionId ) : null;
        if( sessionId != null && turns == null ) {
            Map<String, Object> error = error( "session_not_found", "no such session " + sessionId );
            if( stream ) {
                PrintWriter out = startStream( resp );
                event( out, "error", Map.of( "code", error.get( "error" ), "message", error.get( "message" ) ) );
            } else {
                answer( resp, 404, error );
            }
            return;
        }
        if( turns == null ) {
            sessionId = UUID.randomUUID().toString();
            turns = new ArrayList<>();
            sessions.put( sessionId, turns );
        }
        int turn;
        synchronized( turns ) {
            turns.add( stdin );
            turn = turns.size();
        }
        Map<String, Object> done = new LinkedHashMap<>();
        done.put( "exitCode", 0 );
        done.put( "sessionId", sessionId );
        done.put( "lastMessage", "echo #" + turn + ": " + stdin );
        if( stream ) {
            PrintWriter out = startStream( resp );
            event( out, "start", Map.of( "sessionId", sessionId ) );
            event( out, "output", Map.of( "text", stdin ) );
            event( out, "heartbeat", Map.of() );
            done.put( "durationMs", System.currentTimeMillis() - started );
            event( out, "done", done );
        } else {
            done.put( "durationMs", System.currentTimeMillis() - started );
            answer( resp, 200, done );
        }
    }

    private static Map<String, Object> error( String code, String message ) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put( "error", code );
        error.put( "message", message );
        return error;
    }

    private static void answer( HttpServletResponse resp, int status, Object body ) throws IOException {
        resp.setStatus( status );
        resp.setContentType( "application/json; charset=utf-8" );
        resp.getOutputStream().write( new Json().toJson( body ).getBytes( StandardCharsets.UTF_8 ) );
    }

    private static PrintWriter startStream( HttpServletResponse resp ) throws IOException {
        resp.setContentType( "text/event-stream; charset=utf-8" );
        return resp.getWriter();
    }

    private static void event( PrintWriter out, String name, Map<String, Object> data ) {
        out.write( "event: " + name + "\ndata: " + new Json().toJson( data ) + "\n\n" );
        out.flush();
    }
}
