package com.inet.stub.services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.id.GUID;
import com.inet.lib.json.Json;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

/**
 * Stand-in for the chat server's REST API (not part of the plug-ins): teams, their channels and the channels' messages held in
 * memory, below /api/cowork/teams/. GET lists, POST with {"displayName":..} creates a team or channel, POST on messages/ posts a
 * message as JSON {"text":..} or as multipart form data with file parts and a part "json". Every call needs "Authorization: Bearer
 * TOKEN".
 */
public class CoWorkServerStandIn extends HttpServlet {

    private final String token;

    /** team id → team {id, displayName} */
    private final Map<String, Map<String, Object>> teams = new ConcurrentHashMap<>();

    /** team id → channel id → channel {channelId, displayName} */
    private final Map<String, Map<String, Map<String, Object>>> channels = new ConcurrentHashMap<>();

    /** channel id → messages {id, text, attachments} */
    private final Map<String, List<Map<String, Object>>> messages = new ConcurrentHashMap<>();

    public CoWorkServerStandIn( String token ) {
        this.token = token;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException, ServletException {
        if( !("Bearer " + token).equals( req.getHeader( "Authorization" ) ) ) {
            resp.sendError( HttpServletResponse.SC_UNAUTHORIZED );
            return;
        }
        // /teams/{team}/channels/{channel}/messages/
        String[] path = String.valueOf( req.getPathInfo() ).replaceAll( "^/+|/+$", "" ).split( "/" );
        boolean post = "POST".equals( req.getMethod() );
        Json json = new Json();
        Object answer;
        if( path.length == 1 && path[0].equals( "teams" ) ) {
            answer = post ? create( teams, "id", json.fromJson( req.getInputStream(), Map.class ) ) : new ArrayList<>( teams.values() );
        } else if( path.length == 3 && path[2].equals( "channels" ) && teams.containsKey( path[1] ) ) {
            Map<String, Map<String, Object>> teamChannels = channels.computeIfAbsent( path[1], k -> new ConcurrentHashMap<>() );
            answer = post ? create( teamChannels, "channelId", json.fromJson( req.getInputStream(), Map.class ) ) : new ArrayList<>( teamChannels.values() );
        } else if( path.length == 5 && path[4].equals( "messages" ) && channels.getOrDefault( path[1], Map.of() ).containsKey( path[3] ) ) {
            List<Map<String, Object>> list = messages.computeIfAbsent( path[3], k -> new ArrayList<>() );
            if( post ) {
                Map<String, Object> message = readMessage( req, json );
                synchronized( list ) {
                    list.add( message );
                }
                answer = message;
            } else {
                synchronized( list ) {
                    answer = new ArrayList<>( list );
                }
            }
        } else {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        resp.setContentType( "application/json; charset=utf-8" );
        json.toJson( answer, resp.getOutputStream() );
    }

    private static Map<String, Object> create( Map<String, Map<String, Object>> store, String idName, Map<String, Object> body ) {
        Map<String, Object> entry = new LinkedHashMap<>();
        String id = GUID.generateNew().toString();
        entry.put( idName, id );
        entry.put( "displayName", body.get( "displayName" ) );
        store.put( id, entry );
        return entry;
    }

    /** Reads a posted message; with multipart data the files are kept as {name, size, contentType, content (as UTF-8 text)}. */
    @SuppressWarnings( "unchecked" )
    private static Map<String, Object> readMessage( HttpServletRequest req, Json json ) throws IOException, ServletException {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put( "id", GUID.generateNew().toString() );
        String contentType = String.valueOf( req.getContentType() );
        if( contentType.startsWith( "multipart/" ) ) {
            List<Map<String, Object>> files = new ArrayList<>();
            for( Part part : req.getParts() ) {
                if( part.getName().equals( "json" ) ) {
                    message.putAll( json.fromJson( part.getInputStream(), Map.class ) );
                } else {
                    Map<String, Object> file = new LinkedHashMap<>();
                    byte[] content = part.getInputStream().readAllBytes();
                    file.put( "name", part.getSubmittedFileName() );
                    file.put( "size", content.length );
                    file.put( "contentType", part.getContentType() );
                    file.put( "content", new String( content, StandardCharsets.UTF_8 ) );
                    files.add( file );
                }
            }
            message.put( "files", files );
        } else {
            message.putAll( json.fromJson( req.getInputStream(), Map.class ) );
        }
        return message;
    }
}
