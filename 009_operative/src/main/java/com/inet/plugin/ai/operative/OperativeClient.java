package com.inet.plugin.ai.operative;

import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * HTTP client of an operative sidecar.
 * <ul>
 * <li>{@code POST {baseUrl}/run} with {@code Authorization: Bearer <token>} and the JSON of a {@link RunRequest}. With
 * {@code Accept: application/json} the answer is one JSON object {@code {exitCode, sessionId, lastMessage, durationMs}};
 * with {@code Accept: text/event-stream} it is a stream of server-sent events (see {@link RunStreamEvent}). A failure
 * before the run answers an HTTP error with {@code {error, message}}, e.g. {@code session_not_found}.</li>
 * <li>{@code GET {baseUrl}/health} without a token answers the sidecar's state as JSON object.</li>
 * </ul>
 */
public final class OperativeClient {

    private static final int CONNECT_TIMEOUT_MS = 10_000;

    /** Time a sidecar may take beyond the run's own timeout before the connection is given up. */
    private static final int READ_GRACE_MS = 30_000;

    private OperativeClient( )
    {
    }

    /**
     * Runs the request and waits for its answer.
     *
     * @param baseUrl the sidecar base URL
     * @param token the bearer token
     * @param request the request
     * @return the sidecar's answer
     * @throws IOException if the sidecar is not reachable or answers an error
     */
    @SuppressWarnings( "unchecked" )
    public static @Nonnull Map<String, Object> runTask( @Nonnull String baseUrl, @Nonnull String token, @Nonnull RunRequest request )
            throws IOException
    {
        HttpURLConnection connection = post( baseUrl, token, request, "application/json" );
        try( InputStream in = connection.getInputStream() ) {
            return new Json().fromJson( in, Map.class );
        } catch( JsonException ex ) {
            throw new IOException( "operative_bad_response: " + ex.getMessage(), ex );
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Runs the request as stream: each event goes to the listener as it arrives, and all are folded into the result.
     *
     * @param baseUrl the sidecar base URL
     * @param token the bearer token
     * @param request the request
     * @param listener receives each event
     * @return the folded outcome; {@link RunResult#getError()} is set if the stream reported an error
     * @throws IOException if the sidecar is not reachable or refuses the request
     */
    public static @Nonnull RunResult runStream( @Nonnull String baseUrl, @Nonnull String token, @Nonnull RunRequest request,
            @Nonnull RunEventListener listener ) throws IOException
    {
        HttpURLConnection connection = post( baseUrl, token, request, "text/event-stream" );
        ResponseAccumulator accumulator = new ResponseAccumulator();
        try( BufferedReader reader = new BufferedReader( new InputStreamReader( connection.getInputStream(), StandardCharsets.UTF_8 ) ) ) {
            String name = null;
            StringBuilder data = new StringBuilder();
            for( String line = reader.readLine();; line = reader.readLine() ) {
                if( line == null || line.isEmpty() ) {
                    // A blank line ends one event; the end of the stream ends the last one.
                    RunStreamEvent event = name != null ? toEvent( name, data.toString() ) : null;
                    if( event != null ) {
                        listener.onEvent( event );
                        accumulator.onEvent( event );
                    }
                    name = null;
                    data.setLength( 0 );
                    if( line == null ) {
                        break;
                    }
                } else if( line.startsWith( "event:" ) ) {
                    name = line.substring( 6 ).trim();
                } else if( line.startsWith( "data:" ) ) {
                    data.append( data.length() > 0 ? "\n" : "" ).append( line.substring( 5 ).trim() );
                }
            }
        } catch( JsonException ex ) {
            throw new IOException( "operative_bad_response: " + ex.getMessage(), ex );
        } finally {
            connection.disconnect();
        }
        return accumulator.toResult();
    }

    /**
     * The session id of a run, from the answer of {@link #runTask} or from {@link RunResult#toMap()}.
     *
     * @param response the answer
     * @return the session id, or {@code null} if the answer has none
     */
    public static @Nullable String extractSessionId( @Nullable Map<String, Object> response )
    {
        Object sessionId = response != null ? response.get( "sessionId" ) : null;
        return sessionId instanceof String id && !id.isBlank() ? id : null;
    }

    /**
     * Fetches the state of a sidecar.
     *
     * @param baseUrl the sidecar base URL
     * @return the state, or {@code null} if the sidecar answered nothing
     * @throws IOException if the sidecar is not reachable or answers an error
     */
    @SuppressWarnings( "unchecked" )
    public static @Nullable Map<String, Object> fetchHealth( @Nonnull String baseUrl ) throws IOException
    {
        HttpURLConnection connection = open( baseUrl, "/health", CONNECT_TIMEOUT_MS );
        try {
            checkStatus( connection );
            String body = new String( connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
            return body.isBlank() ? null : new Json().fromJson( body, Map.class );
        } catch( JsonException ex ) {
            throw new IOException( "operative_bad_response: " + ex.getMessage(), ex );
        } finally {
            connection.disconnect();
        }
    }

    private static @Nonnull HttpURLConnection post( @Nonnull String baseUrl, @Nonnull String token, @Nonnull RunRequest request,
            @Nonnull String accept ) throws IOException
    {
        HttpURLConnection connection = open( baseUrl, "/run", Math.max( 0, request.getTimeout() ) * 1000 + READ_GRACE_MS );
        connection.setRequestMethod( "POST" );
        connection.setDoOutput( true );
        connection.setRequestProperty( "Authorization", "Bearer " + token );
        connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
        connection.setRequestProperty( "Accept", accept );
        try( OutputStream out = connection.getOutputStream() ) {
            new Json().toJson( request.toJsonBody(), out );
        }
        checkStatus( connection );
        return connection;
    }

    private static @Nonnull HttpURLConnection open( @Nonnull String baseUrl, @Nonnull String path, int readTimeoutMs ) throws IOException
    {
        String base = baseUrl.trim().replaceAll( "/+$", "" );
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection)URI.create( base + path ).toURL().openConnection();
        } catch( IllegalArgumentException ex ) {
            throw new IOException( "operative_bad_url: " + baseUrl, ex );
        }
        connection.setConnectTimeout( CONNECT_TIMEOUT_MS );
        connection.setReadTimeout( readTimeoutMs );
        return connection;
    }

    /** Turns an HTTP error into an IOException whose message carries the sidecar's error code and message. */
    @SuppressWarnings( "unchecked" )
    private static void checkStatus( @Nonnull HttpURLConnection connection ) throws IOException
    {
        int status = connection.getResponseCode();
        if( status >= 200 && status < 300 ) {
            return;
        }
        String detail = "";
        try( InputStream err = connection.getErrorStream() ) {
            if( err != null ) {
                detail = new String( err.readAllBytes(), StandardCharsets.UTF_8 );
                Map<String, Object> error = new Json().fromJson( detail, Map.class );
                detail = error.get( "error" ) + ": " + error.get( "message" );
            }
        } catch( JsonException ex ) {
            // not JSON: the body as it is
        }
        connection.disconnect();
        throw new IOException( "operative_http_" + status + ( detail.isBlank() ? "" : ": " + detail ) );
    }

    /** @return the event of the given name, or {@code null} for an unknown name */
    @SuppressWarnings( "unchecked" )
    static @Nullable RunStreamEvent toEvent( @Nonnull String name, @Nonnull String json )
    {
        Map<String, Object> data = json.isBlank() ? Map.of() : new Json().fromJson( json, Map.class );
        return switch( name ) {
            case "start" -> new RunStreamEvent.StartEvent( string( data.get( "sessionId" ) ) );
            case "output" -> new RunStreamEvent.CodexEvent( string( data.get( "text" ) ), string( data.get( "kind" ) ) );
            case "heartbeat" -> new RunStreamEvent.HeartbeatEvent();
            case "done" -> new RunStreamEvent.DoneEvent( data.get( "exitCode" ) instanceof Number code ? code.intValue() : -1,
                    string( data.get( "sessionId" ) ), string( data.get( "lastMessage" ) ),
                    data.get( "durationMs" ) instanceof Number duration ? duration.longValue() : 0 );
            case "error" -> new RunStreamEvent.ErrorEvent( string( data.get( "code" ) ), string( data.get( "message" ) ) );
            default -> null;
        };
    }

    private static @Nullable String string( @Nullable Object value )
    {
        return value != null ? value.toString() : null;
    }
}
