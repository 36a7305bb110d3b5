package com.inet.stub.services;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the DeepL translate service (POST /v2/translate with a JSON body). It needs the
 * header "Authorization: DeepL-Auth-Key &lt;key&gt;", a list "text" with a non-empty text and a
 * "target_lang" (and an optional "source_lang") that DeepL knows; each text comes back marked with
 * the target language, e.g. "[DE] Hello".
 */
public class DeepLStandIn extends HttpServlet {

    private static final Gson GSON = new Gson();

    private static final Set<String> SOURCE_LANGUAGES = Set.of( "AR", "BG", "CS", "DA", "DE", "EL", "EN", "ES", "ET", "FI", "FR", "HU", "ID", "IT", "JA", "KO", "LT",
                                                                "LV", "NB", "NL", "PL", "PT", "RO", "RU", "SK", "SL", "SV", "TR", "UK", "ZH" );

    private static final Set<String> TARGET_LANGUAGES = Set.of( "AR", "BG", "CS", "DA", "DE", "EL", "EN", "EN-GB", "EN-US", "ES", "ET", "FI", "FR", "HU", "ID", "IT",
                                                                "JA", "KO", "LT", "LV", "NB", "NL", "PL", "PT", "PT-BR", "PT-PT", "RO", "RU", "SK", "SL", "SV", "TR",
                                                                "UK", "ZH", "ZH-HANS", "ZH-HANT" );

    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        if( !"POST".equals( req.getMethod() ) ) {
            send( resp, 405, Map.of( "message", "Only POST is supported" ) );
            return;
        }
        String auth = req.getHeader( "Authorization" );
        // Any non-blank key passes here, unlike DeepL, which rejects a key it does not know with
        // 403.
        if( auth == null || !auth.startsWith( "DeepL-Auth-Key " ) || auth.substring( 15 ).isBlank() ) {
            send( resp, 403, Map.of( "message", "Authorization failed" ) );
            return;
        }
        Map<?, ?> request;
        try {
            // Only a JSON body is read here; DeepL also takes its parameters form-encoded.
            request = GSON.fromJson( new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ), Map.class );
        } catch( RuntimeException e ) {
            request = null;
        }
        if( request == null || !(request.get( "text" ) instanceof List<?> texts) || texts.stream().allMatch( text -> String.valueOf( text ).isEmpty() ) ) {
            send( resp, 400, Map.of( "message", "Parameter 'text' not specified." ) );
            return;
        }
        if( !(request.get( "target_lang" ) instanceof String target) || !TARGET_LANGUAGES.contains( target.toUpperCase() ) ) {
            send( resp, 400, Map.of( "message", "Value for 'target_lang' not supported." ) );
            return;
        }
        if( request.get( "source_lang" ) != null && !SOURCE_LANGUAGES.contains( String.valueOf( request.get( "source_lang" ) ).toUpperCase() ) ) {
            send( resp, 400, Map.of( "message", "Value for 'source_lang' not supported." ) );
            return;
        }
        List<Map<String, Object>> translations = new ArrayList<>();
        for( Object text : texts ) {
            // Each translation holds only the text here; DeepL also gives its
            // detected_source_language.
            translations.add( Map.of( "text", "[" + target.toUpperCase() + "] " + text ) );
        }
        send( resp, 200, Map.of( "translations", translations ) );
    }

    private static void send( HttpServletResponse resp, int status, Object body ) throws IOException {
        resp.setStatus( status );
        resp.setContentType( "application/json; charset=utf-8" );
        resp.getOutputStream().write( GSON.toJson( body ).getBytes( StandardCharsets.UTF_8 ) );
    }
}
