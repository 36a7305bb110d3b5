package com.inet.stub.services;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the model lists of OpenAI and Claude (GET /v1/models): with "Authorization: Bearer &lt;key&gt;" the
 * OpenAI list ({"data":[{"id","created"}]}), with "x-api-key" the Claude list ({"data":[{"id"}]}).
 */
public class ModelListHandler implements HttpHandler {

    private static final Gson GSON = new Gson();

    @Override
    public void handle( HttpExchange exchange ) throws IOException {
        try( exchange ) {
            String auth = exchange.getRequestHeaders().getFirst( "Authorization" );
            String claudeKey = exchange.getRequestHeaders().getFirst( "x-api-key" );
            Object body;
            int status = 200;
            if( !"GET".equals( exchange.getRequestMethod() ) ) {
                status = 405;
                body = Map.of( "error", Map.of( "message", "Only GET is supported" ) );
            } else if( claudeKey != null && !claudeKey.isBlank() ) {
                body = Map.of( "data", List.of( Map.of( "id", "claude-sonnet-4-5", "type", "model" ), Map.of( "id", "claude-haiku-4-5-20251001", "type", "model" ) ) );
            } else if( auth != null && auth.startsWith( "Bearer " ) && !auth.substring( 7 ).isBlank() ) {
                body = Map.of( "data", List.of( Map.of( "id", "gpt-4o", "created", 1715367049 ), Map.of( "id", "gpt-5-mini", "created", 1754425777 ),
                                                Map.of( "id", "gpt-4o-2024-08-06", "created", 1722814719 ), Map.of( "id", "text-embedding-3-small", "created", 1705948997 ) ) );
            } else {
                status = 401;
                body = Map.of( "error", Map.of( "message", "Incorrect API key provided" ) );
            }
            StubLlm.send( exchange, status, GSON.toJson( body ) );
        }
    }
}
