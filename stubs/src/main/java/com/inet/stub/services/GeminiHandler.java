package com.inet.stub.services;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Gemini service, serving (each with the query parameter "key"):
 * <ul>
 * <li>GET /v1beta/models: the model list;</li>
 * <li>POST /v1beta/models/&lt;model&gt;:generateContent and :streamGenerateContent (server-sent "data:" lines, the
 * text in two or more chunks): after a functionResponse the answer is "tool result: " and the result; when tools are
 * declared and either the calling mode is "ANY" (the first tool) or the last user text names a tool, the answer is one
 * functionCall of that tool, its required parameters filled by their types; otherwise "echo: " and the last user
 * text, followed by the name and text of each uploaded file the request refers to by file_data (an unknown file is
 * an error);</li>
 * <li>POST /upload/v1beta/files: a raw upload, kept in memory, answered with the file's uri.</li>
 * </ul>
 * The same instance must serve both paths so that uploaded files are found.
 */
public class GeminiHandler extends HttpServlet {

    private static final Gson GSON = new Gson();

    private final Map<String, Map<String, Object>> files = new ConcurrentHashMap<>();

    private final AtomicInteger ids = new AtomicInteger();

    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        String query = req.getQueryString();
        // The key is looked for only in the query, and any value passes; Gemini also takes it in
        // the x-goog-api-key header and rejects an invalid key.
        if( query == null || !query.matches( "(.*&)?key=[^&]+.*" ) ) {
            send( resp, 403, error( 403, "Method doesn't allow unregistered callers. Please use API Key." ) );
            return;
        }
        String path = req.getRequestURI();
        if( path.startsWith( "/upload/" ) && "POST".equals( req.getMethod() ) ) {
            upload( req, resp );
        } else if( path.matches( "/v1beta/models/?" ) && "GET".equals( req.getMethod() ) ) {
            // Each model has only a name here; Gemini's list also gives fields such as displayName
            // and supportedGenerationMethods.
            send( resp, 200, Map.of( "models", List.of( Map.of( "name", "models/gemini-2.5-flash" ), Map.of( "name", "models/gemini-2.5-pro" ),
                                                             Map.of( "name", "models/text-embedding-004" ) ) ) );
        } else if( path.matches( "/v1beta/models/[^/:]+:(generateContent|streamGenerateContent)" ) && "POST".equals( req.getMethod() ) ) {
            generate( req, resp, path.endsWith( ":streamGenerateContent" ) );
        } else {
            send( resp, 404, error( 404, "Not found: " + path ) );
        }
    }

    private void upload( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        byte[] data = req.getInputStream().readAllBytes();
        String id = "file" + ids.incrementAndGet();
        String host = req.getHeader( "Host" );
        Map<String, Object> file = new LinkedHashMap<>();
        file.put( "name", "files/" + id );
        file.put( "displayName", String.valueOf( req.getHeader( "X-Goog-Upload-File-Name" ) ) );
        file.put( "mimeType", String.valueOf( req.getHeader( "Content-Type" ) ) );
        file.put( "sizeBytes", String.valueOf( data.length ) );
        file.put( "uri", "http://" + host + "/v1beta/files/" + id );
        files.put( (String)file.get( "uri" ), Map.of( "file", file, "text", new String( data, StandardCharsets.UTF_8 ) ) );
        send( resp, 200, Map.of( "file", file ) );
    }

    private void generate( HttpServletRequest req, HttpServletResponse resp, boolean stream ) throws IOException {
        Map<?, ?> request = StubLlm.parse( req );
        if( request == null || !(request.get( "contents" ) instanceof List<?> contents) || contents.isEmpty() ) {
            send( resp, 400, error( 400, "contents is not specified" ) );
            return;
        }
        String userText = "";
        StringBuilder fileTexts = new StringBuilder();
        for( Object content : contents ) {
            for( Object part : parts( content ) ) {
                // Only the snake_case names file_data and file_uri are read here; Gemini's JSON
                // also accepts fileData and fileUri.
                if( part instanceof Map<?, ?> p && p.get( "file_data" ) instanceof Map<?, ?> fileData ) {
                    Map<String, Object> file = files.get( String.valueOf( fileData.get( "file_uri" ) ) );
                    if( file == null ) {
                        send( resp, 400, error( 400, "File " + fileData.get( "file_uri" ) + " does not exist." ) );
                        return;
                    }
                    fileTexts.append( " [" ).append( ((Map<?, ?>)file.get( "file" )).get( "displayName" ) ).append( ": " ).append( file.get( "text" ) ).append( ']' );
                } else if( part instanceof Map<?, ?> p && p.get( "text" ) instanceof String text && content instanceof Map<?, ?> c && "user".equals( c.get( "role" ) ) ) {
                    userText = text;
                }
            }
        }
        Map<String, Object> part = null;
        for( Object last : parts( contents.get( contents.size() - 1 ) ) ) {
            if( last instanceof Map<?, ?> p && p.get( "functionResponse" ) instanceof Map<?, ?> functionResponse ) {
                Object result = functionResponse.get( "response" ) instanceof Map<?, ?> response ? response.get( "content" ) : null;
                part = Map.of( "text", "tool result: " + result );
            }
        }
        if( part == null ) {
            Map<?, ?> tool = pickTool( request, userText );
            part = tool == null ? Map.of( "text", "echo: " + userText + fileTexts )
                : Map.of( "functionCall", Map.of( "name", tool.get( "name" ), "args", StubLlm.arguments( tool.get( "parameters" ), userText ) ) );
        }
        if( !stream ) {
            send( resp, 200, candidate( part ) );
            return;
        }
        // Always server-sent events here; Gemini sends them only with alt=sse and otherwise
        // answers with a JSON array.
        resp.setStatus( 200 );
        resp.setContentType( "text/event-stream" );
        OutputStream out = resp.getOutputStream();
        List<?> pieces = part.get( "text" ) instanceof String text ? StubLlm.halves( text ).stream().map( t -> Map.of( "text", t ) ).toList() : List.of( part );
        for( Object piece : pieces ) {
            out.write( ("data: " + GSON.toJson( candidate( (Map<?, ?>)piece ) ) + "\r\n\r\n").getBytes( StandardCharsets.UTF_8 ) );
            out.flush();
        }
    }

    private static Map<?, ?> pickTool( Map<?, ?> request, String userText ) {
        if( !(request.get( "tools" ) instanceof List<?> tools) || tools.isEmpty() || !(tools.get( 0 ) instanceof Map<?, ?> tool)
            || !(tool.get( "functionDeclarations" ) instanceof List<?> declarations) ) {
            return null;
        }
        boolean forced = request.get( "toolConfig" ) instanceof Map<?, ?> config && config.get( "functionCallingConfig" ) instanceof Map<?, ?> calling
            && "ANY".equals( calling.get( "mode" ) );
        return StubLlm.pickTool( declarations, forced, userText );
    }

    private static List<?> parts( Object content ) {
        return content instanceof Map<?, ?> c && c.get( "parts" ) instanceof List<?> parts ? parts : List.of();
    }

    private static Map<String, Object> candidate( Map<?, ?> part ) {
        // Candidates here carry no finishReason and the answer no usageMetadata, unlike Gemini,
        // which gives both.
        return Map.of( "candidates", List.of( Map.of( "content", Map.of( "role", "model", "parts", List.of( part ) ), "index", 0 ) ) );
    }

    private static Map<String, Object> error( int code, String message ) {
        return Map.of( "error", Map.of( "code", code, "message", message ) );
    }

    private static void send( HttpServletResponse resp, int status, Object body ) throws IOException {
        StubLlm.send( resp, status, GSON.toJson( body ) );
    }
}
