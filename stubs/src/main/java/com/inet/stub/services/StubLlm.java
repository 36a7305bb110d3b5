package com.inet.stub.services;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules the LLM stand-ins of Claude and Gemini share: which tool to call, with which arguments, and how a text
 * is split into stream chunks.
 */
final class StubLlm {

    private static final Gson GSON = new Gson();

    private StubLlm() {
    }

    /**
     * @return the JSON body of the request as map, null if it is no JSON object
     */
    static Map<?, ?> parse( HttpServletRequest req ) throws IOException {
        try {
            return GSON.fromJson( new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ), Map.class );
        } catch( RuntimeException e ) {
            return null;
        }
    }

    /**
     * @param tools the offered tools, maps with a "name"
     * @param forced true if a tool call is forced
     * @param userText the last user text
     * @return the first tool if forced, else the first tool whose name the user text holds, else null
     */
    static Map<?, ?> pickTool( List<?> tools, boolean forced, String userText ) {
        for( Object tool : tools ) {
            if( tool instanceof Map<?, ?> map && map.get( "name" ) instanceof String name && (forced || userText.contains( name )) ) {
                return map;
            }
        }
        return null;
    }

    /**
     * @param schema the JSON schema of the tool's parameters
     * @param userText the last user text
     * @return a value for each required parameter by its type: the first enum value, the user text for a string
     */
    static Map<String, Object> arguments( Object schema, String userText ) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        if( schema instanceof Map<?, ?> parameters && parameters.get( "required" ) instanceof List<?> required ) {
            Map<?, ?> properties = parameters.get( "properties" ) instanceof Map<?, ?> map ? map : Map.of();
            for( Object name : required ) {
                Map<?, ?> property = properties.get( name ) instanceof Map<?, ?> map ? map : Map.of();
                Object value;
                if( property.get( "enum" ) instanceof List<?> values && !values.isEmpty() ) {
                    value = values.get( 0 );
                } else {
                    value = switch( String.valueOf( property.get( "type" ) ).toLowerCase() ) {
                        case "integer", "number" -> 1;
                        case "boolean" -> true;
                        case "array" -> List.of();
                        case "object" -> Map.of();
                        default -> userText;
                    };
                }
                arguments.put( String.valueOf( name ), value );
            }
        }
        return arguments;
    }

    /**
     * @return the text in two chunks
     */
    static List<String> halves( String text ) {
        int middle = text.length() / 2;
        return List.of( text.substring( 0, middle ), text.substring( middle ) );
    }

    static void send( HttpServletResponse resp, int status, String json ) throws IOException {
        byte[] bytes = json.getBytes( StandardCharsets.UTF_8 );
        resp.setStatus( status );
        resp.setContentType( "application/json; charset=utf-8" );
        resp.setContentLength( bytes.length );
        resp.getOutputStream().write( bytes );
    }
}
