package com.inet.stub.services;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the model lists of OpenAI and Claude (GET /v1/models): with "Authorization: Bearer &lt;key&gt;" the
 * OpenAI list ({"data":[{"id","created"}]}), with "x-api-key" the Claude list ({"data":[{"id"}]}).
 */
public class ModelListHandler extends HttpServlet {

    private static final Gson GSON = new Gson();

    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        String auth = req.getHeader( "Authorization" );
        String claudeKey = req.getHeader( "x-api-key" );
        Object body;
        int status = 200;
        if( !"GET".equals( req.getMethod() ) ) {
            status = 405;
            body = Map.of( "error", Map.of( "message", "Only GET is supported" ) );
        } else if( claudeKey != null && !claudeKey.isBlank() ) {
            body = Map.of( "data", List.of( Map.of( "id", "claude-sonnet-4-5", "type", "model" ), Map.of( "id", "claude-haiku-4-5-20251001", "type", "model" ) ) );
        } else if( auth != null && auth.startsWith( "Bearer " ) && !auth.substring( 7 ).isBlank() ) {
            // Entries lack OpenAI's object and owned_by fields, and any non-blank key passes,
            // where OpenAI answers 401 for a wrong one.
            body = Map.of( "data", List.of( Map.of( "id", "gpt-4o", "created", 1715367049 ), Map.of( "id", "gpt-5-mini", "created", 1754425777 ),
                                            Map.of( "id", "gpt-4o-2024-08-06", "created", 1722814719 ), Map.of( "id", "text-embedding-3-small", "created", 1705948997 ) ) );
        } else {
            status = 401;
            body = Map.of( "error", Map.of( "message", "Incorrect API key provided" ) );
        }
        StubLlm.send( resp, status, GSON.toJson( body ) );
    }
}
