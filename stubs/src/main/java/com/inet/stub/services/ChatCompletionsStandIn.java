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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an OpenAI-style chat completions service (POST .../chat/completions), for the whole
 * OpenAI family of providers. It needs a key (Bearer or api-key header), unless it stands in for a
 * local server (Ollama, llama.cpp), and a message list.
 * <ul>
 * <li>When tools are offered, the last message is no tool result, and either the tool choice is
 * forced ("required": the first tool; a named function: that tool) or the last user text names a
 * tool, the answer is one call of that tool, its required parameters filled by their types; a parameter that the
 * last user text gives as name=value (an array: comma-separated) gets that value, optional ones too.</li>
 * <li>After a tool result the answer is "tool result: " and the result.</li>
 * <li>Otherwise, when the last user text asks to answer with ONLY something (a category, a number), the answer is its
 * last non-blank line, the text the question is about; else "echo: " and the last user text.</li>
 * </ul>
 * With "stream": true the answer is sent as server-sent events in two or more chunks, then
 * "data: [DONE]".
 */
public class ChatCompletionsStandIn extends HttpServlet {

    private static final Gson GSON = new Gson();

    private static final AtomicInteger IDS = new AtomicInteger();

    private final boolean keyRequired;

    public ChatCompletionsStandIn() {
        this( true );
    }

    /** @param keyRequired false for a local server that needs no key */
    public ChatCompletionsStandIn( boolean keyRequired ) {
        this.keyRequired = keyRequired;
    }

    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        if( !"POST".equals( req.getMethod() ) ) {
            send( resp, 405, error( "Only POST is supported" ) );
            return;
        }
        String auth = req.getHeader( "Authorization" );
        String apiKey = req.getHeader( "api-key" );
        if( keyRequired && (auth == null || !auth.startsWith( "Bearer " ) || auth.substring( 7 ).isBlank()) && (apiKey == null || apiKey.isBlank()) ) {
            send( resp, 401, error( "Incorrect API key provided" ) );
            return;
        }
        Map<?, ?> request;
        try {
            request = GSON.fromJson( new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ), Map.class );
        } catch( RuntimeException e ) {
            request = null;
        }
        if( request == null || !(request.get( "messages" ) instanceof List<?> messages) || messages.isEmpty() ) {
            send( resp, 400, error( "'messages' is required" ) );
            return;
        }
        String id = "chatcmpl-" + IDS.incrementAndGet();
        Object model = request.get( "model" );
        Map<String, Object> toolCall = toolCall( request, messages );
        String text = toolCall == null ? answerText( messages ) : null;
        if( Boolean.TRUE.equals( request.get( "stream" ) ) ) {
            stream( resp, id, model, text, toolCall );
            return;
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put( "role", "assistant" );
        message.put( "content", text );
        if( toolCall != null ) {
            message.put( "tool_calls", List.of( toolCall ) );
        }
        Map<String, Object> choice = new LinkedHashMap<>();
        choice.put( "index", 0 );
        choice.put( "message", message );
        choice.put( "finish_reason", toolCall == null ? "stop" : "tool_calls" );
        Map<String, Object> response = base( id, model, "chat.completion" );
        response.put( "choices", List.of( choice ) );
        int prompt = GSON.toJson( messages ).length() / 4;
        int completion = GSON.toJson( message ).length() / 4;
        response.put( "usage", Map.of( "prompt_tokens", prompt, "completion_tokens", completion, "total_tokens", prompt + completion ) );
        send( resp, 200, response );
    }

    /**
     * @return the call of the tool to answer with, or null for a text answer
     */
    private static Map<String, Object> toolCall( Map<?, ?> request, List<?> messages ) {
        if( !(request.get( "tools" ) instanceof List<?> tools) || tools.isEmpty() || "tool".equals( role( messages.get( messages.size() - 1 ) ) ) ) {
            return null;
        }
        Object choice = request.get( "tool_choice" );
        Map<?, ?> tool = null;
        if( "required".equals( choice ) ) {
            tool = (Map<?, ?>)tools.get( 0 );
        } else if( choice instanceof Map<?, ?> named && named.get( "function" ) instanceof Map<?, ?> function ) {
            tool = findTool( tools, name -> name.equals( function.get( "name" ) ) );
        } else if( !"none".equals( choice ) ) {
            String userText = lastUserText( messages );
            tool = findTool( tools, name -> userText.contains( name ) );
        }
        if( tool == null ) {
            return null;
        }
        Map<?, ?> function = (Map<?, ?>)tool.get( "function" );
        Map<String, Object> arguments = new LinkedHashMap<>();
        if( function.get( "parameters" ) instanceof Map<?, ?> parameters ) {
            Map<?, ?> properties = parameters.get( "properties" ) instanceof Map<?, ?> map ? map : Map.of();
            List<Object> names = new ArrayList<>( parameters.get( "required" ) instanceof List<?> required ? required : List.of() );
            int requiredCount = names.size();
            properties.keySet().stream().filter( name -> !names.contains( name ) ).forEach( names::add );
            String userText = lastUserText( messages );
            for( int i = 0; i < names.size(); i++ ) {
                Map<?, ?> property = properties.get( names.get( i ) ) instanceof Map<?, ?> map ? map : Map.of();
                Object value = givenValue( String.valueOf( names.get( i ) ), property, userText );
                if( value != null || i < requiredCount ) {
                    arguments.put( String.valueOf( names.get( i ) ), value != null ? value : sampleValue( property, userText ) );
                }
            }
        }
        Map<String, Object> call = new LinkedHashMap<>();
        call.put( "id", "call_" + IDS.incrementAndGet() );
        call.put( "type", "function" );
        call.put( "function", new LinkedHashMap<>( Map.of( "name", function.get( "name" ), "arguments", GSON.toJson( arguments ) ) ) );
        return call;
    }

    private static Map<?, ?> findTool( List<?> tools, java.util.function.Predicate<String> matches ) {
        for( Object tool : tools ) {
            if( tool instanceof Map<?, ?> map && map.get( "function" ) instanceof Map<?, ?> function && function.get( "name" ) instanceof String name
                && matches.test( name ) ) {
                return map;
            }
        }
        return null;
    }

    /**
     * @return the value that the user text gives as name=value (up to the next white space; an array: its comma-separated
     *         parts), null if it gives none
     */
    private static Object givenValue( String name, Map<?, ?> property, String userText ) {
        Matcher given = Pattern.compile( "(?<!\\S)" + Pattern.quote( name ) + "=(\\S+)" ).matcher( userText );
        if( !given.find() ) {
            return null;
        }
        return "array".equals( property.get( "type" ) ) ? List.of( given.group( 1 ).split( "," ) ) : given.group( 1 );
    }

    /**
     * @return a value of the parameter's type: the first enum value, the user text for a string
     */
    private static Object sampleValue( Map<?, ?> property, String userText ) {
        if( property.get( "enum" ) instanceof List<?> values && !values.isEmpty() ) {
            return values.get( 0 );
        }
        return switch( String.valueOf( property.get( "type" ) ) ) {
            case "integer", "number" -> 1;
            case "boolean" -> true;
            case "array" -> List.of();
            case "object" -> Map.of();
            default -> userText;
        };
    }

    private static String answerText( List<?> messages ) {
        Object last = messages.get( messages.size() - 1 );
        if( "tool".equals( role( last ) ) ) {
            return "tool result: " + content( last );
        }
        String text = lastUserText( messages );
        if( text.contains( "ONLY" ) ) {
            String[] lines = text.strip().split( "\n" );
            return lines[lines.length - 1].strip();
        }
        return "echo: " + text;
    }

    private static String lastUserText( List<?> messages ) {
        for( int i = messages.size() - 1; i >= 0; i-- ) {
            if( "user".equals( role( messages.get( i ) ) ) ) {
                return content( messages.get( i ) );
            }
        }
        return "";
    }

    private static Object role( Object message ) {
        return message instanceof Map<?, ?> map ? map.get( "role" ) : null;
    }

    /**
     * @return the text of a message whose content is a string or a list of parts
     */
    private static String content( Object message ) {
        Object content = message instanceof Map<?, ?> map ? map.get( "content" ) : null;
        if( content instanceof List<?> parts ) {
            StringBuilder text = new StringBuilder();
            for( Object part : parts ) {
                if( part instanceof Map<?, ?> map && map.get( "text" ) != null ) {
                    text.append( map.get( "text" ) );
                }
            }
            return text.toString();
        }
        return content == null ? "" : String.valueOf( content );
    }

    private void stream( HttpServletResponse resp, String id, Object model, String text, Map<String, Object> toolCall ) throws IOException {
        resp.setContentType( "text/event-stream; charset=utf-8" );
        OutputStream out = resp.getOutputStream();
        List<Map<String, Object>> deltas = new ArrayList<>();
        if( toolCall == null ) {
            for( String piece : halves( text ) ) {
                deltas.add( new LinkedHashMap<>( Map.of( "content", piece ) ) );
            }
        } else {
            Map<?, ?> function = (Map<?, ?>)toolCall.get( "function" );
            deltas.add( Map.of( "tool_calls", List.of( Map.of( "index", 0, "id", toolCall.get( "id" ), "type", "function", "function",
                                                               Map.of( "name", function.get( "name" ), "arguments", "" ) ) ) ) );
            for( String piece : halves( (String)function.get( "arguments" ) ) ) {
                deltas.add( Map.of( "tool_calls", List.of( Map.of( "index", 0, "function", Map.of( "arguments", piece ) ) ) ) );
            }
        }
        for( int i = 0; i < deltas.size(); i++ ) {
            Map<String, Object> delta = new LinkedHashMap<>( deltas.get( i ) );
            if( i == 0 ) {
                delta.put( "role", "assistant" );
            }
            event( out, id, model, delta, null );
        }
        event( out, id, model, Map.of(), toolCall == null ? "stop" : "tool_calls" );
        out.write( "data: [DONE]\n\n".getBytes( StandardCharsets.UTF_8 ) );
        out.flush();
    }

    private static List<String> halves( String text ) {
        int middle = text.length() / 2;
        return List.of( text.substring( 0, middle ), text.substring( middle ) );
    }

    private static void event( OutputStream out, String id, Object model, Map<String, Object> delta, String finishReason ) throws IOException {
        Map<String, Object> choice = new LinkedHashMap<>();
        choice.put( "index", 0 );
        choice.put( "delta", delta );
        choice.put( "finish_reason", finishReason );
        Map<String, Object> chunk = base( id, model, "chat.completion.chunk" );
        chunk.put( "choices", List.of( choice ) );
        out.write( ("data: " + GSON.toJson( chunk ) + "\n\n").getBytes( StandardCharsets.UTF_8 ) );
        out.flush();
    }

    private static Map<String, Object> base( String id, Object model, String object ) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put( "id", id );
        map.put( "object", object );
        map.put( "created", System.currentTimeMillis() / 1000 );
        map.put( "model", model );
        return map;
    }

    private static Map<String, Object> error( String message ) {
        return Map.of( "error", Map.of( "message", message, "type", "invalid_request_error" ) );
    }

    private static void send( HttpServletResponse resp, int status, Object body ) throws IOException {
        resp.setStatus( status );
        resp.setContentType( "application/json; charset=utf-8" );
        resp.getOutputStream().write( GSON.toJson( body ).getBytes( StandardCharsets.UTF_8 ) );
    }
}
