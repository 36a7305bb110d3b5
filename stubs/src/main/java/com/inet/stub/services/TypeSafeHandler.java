package com.inet.stub.services;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the TypeSafe System One service (POST /v1/systemone with "Authorization: Bearer &lt;key&gt;"). Each
 * question is answered by its type from its prompt text:
 * <ul>
 * <li>"noul": the first number in the prompt, else 0;</li>
 * <li>"choice": the first choice whose key or description the prompt holds, else the first choice;</li>
 * <li>"score": the index of the first level whose description the prompt holds, else 0.</li>
 * </ul>
 * The confidence is 0.9 when the prompt named the answer, else 0.5. The request id comes in the header
 * "x-typesafe-request-id".
 */
public class TypeSafeHandler extends HttpServlet {

    private static final Gson GSON = new Gson();

    private static final Pattern NUMBER = Pattern.compile( "-?\\d+(\\.\\d+)?" );

    private final AtomicInteger ids = new AtomicInteger();

    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        String auth = req.getHeader( "Authorization" );
        if( auth == null || !auth.startsWith( "Bearer " ) || auth.substring( 7 ).isBlank() ) {
            send( resp, 401, Map.of( "error", "invalid api key" ) );
            return;
        }
        Map<?, ?> request = StubLlm.parse( req );
        if( !"POST".equals( req.getMethod() ) || request == null || !(request.get( "questions" ) instanceof Map<?, ?> questions)
            || questions.isEmpty() ) {
            send( resp, 400, Map.of( "error", "questions are required" ) );
            return;
        }
        Map<String, Object> answers = new LinkedHashMap<>();
        for( Map.Entry<?, ?> question : questions.entrySet() ) {
            if( !(question.getValue() instanceof Map<?, ?> q) ) {
                send( resp, 400, Map.of( "error", "question " + question.getKey() + " must be an object" ) );
                return;
            }
            answers.put( String.valueOf( question.getKey() ), answer( q ) );
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put( "model", request.get( "model" ) == null ? "jev-latest" : request.get( "model" ) );
        response.put( "answers", answers );
        int input = GSON.toJson( questions ).length() / 4;
        response.put( "usage", Map.of( "input_tokens", input, "output_tokens", GSON.toJson( answers ).length() / 4 ) );
        resp.setHeader( "x-typesafe-request-id", "req_" + ids.incrementAndGet() );
        send( resp, 200, response );
    }

    private static Map<String, Object> answer( Map<?, ?> question ) {
        String prompt = String.valueOf( question.get( "prompt" ) );
        String lower = prompt.toLowerCase( Locale.ROOT );
        Map<String, Object> answer = new LinkedHashMap<>();
        String type = String.valueOf( question.get( "type" ) );
        answer.put( "type", type );
        switch( type ) {
            case "choice" -> {
                Map<?, ?> choices = question.get( "choices" ) instanceof Map<?, ?> map ? map : Map.of();
                String chosen = null;
                for( Map.Entry<?, ?> choice : choices.entrySet() ) {
                    if( lower.contains( String.valueOf( choice.getKey() ).toLowerCase( Locale.ROOT ) )
                        || lower.contains( String.valueOf( choice.getValue() ).toLowerCase( Locale.ROOT ) ) ) {
                        chosen = String.valueOf( choice.getKey() );
                        break;
                    }
                }
                double confidence = chosen == null ? 0.5 : 0.9;
                if( chosen == null ) {
                    chosen = choices.isEmpty() ? "" : String.valueOf( choices.keySet().iterator().next() );
                }
                Map<String, Object> probabilities = new LinkedHashMap<>();
                for( Object key : choices.keySet() ) {
                    probabilities.put( String.valueOf( key ), key.equals( chosen ) ? confidence : (1 - confidence) / Math.max( 1, choices.size() - 1 ) );
                }
                answer.put( "choice", chosen );
                answer.put( "probabilities", probabilities );
                answer.put( "confidence", confidence );
            }
            case "score" -> {
                List<?> levels = question.get( "levels" ) instanceof List<?> list ? list : new ArrayList<>();
                int score = -1;
                for( int i = 0; i < levels.size() && score < 0; i++ ) {
                    String level = String.valueOf( levels.get( i ) ).toLowerCase( Locale.ROOT );
                    if( !level.isBlank() && lower.contains( level ) ) {
                        score = i;
                    }
                }
                double confidence = score < 0 ? 0.5 : 0.9;
                score = Math.max( score, 0 );
                Map<String, Object> legend = new LinkedHashMap<>();
                Map<String, Object> probabilities = new LinkedHashMap<>();
                for( int i = 0; i < levels.size(); i++ ) {
                    legend.put( String.valueOf( i ), levels.get( i ) );
                    probabilities.put( String.valueOf( i ), i == score ? confidence : (1 - confidence) / Math.max( 1, levels.size() - 1 ) );
                }
                answer.put( "score", score );
                answer.put( "legend", legend );
                answer.put( "probabilities", probabilities );
                answer.put( "confidence", confidence );
            }
            default -> {
                Matcher number = NUMBER.matcher( prompt );
                answer.put( "type", "noul" );
                answer.put( "noul", number.find() ? Double.parseDouble( number.group() ) : 0 );
            }
        }
        return answer;
    }

    private static void send( HttpServletResponse resp, int status, Object body ) throws IOException {
        StubLlm.send( resp, status, GSON.toJson( body ) );
    }
}
