/*
 * Sends text to the DeepL translate endpoint over HTTP and reports the outcome through a
 * TranslationHandler callback instead of a return value. The API key and URL are read from the
 * current configuration on the caller's thread. The request is then built, sent and parsed on the
 * common ForkJoinPool, so translate returns before any result exists. The JSON body carries the
 * text list, target language, optional source language and preserve_formatting. The texts in the
 * response are joined with newlines into one TranslationResult, and any exception is reported as a
 * localized generic error.
 */
package com.inet.plugin.deepl.communicator;

import static com.inet.plugin.deepl.DeepLServerPlugin.MSG;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.lib.util.Encryption;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Class for the communication with deepl.
 *
 */
public class DeepLCommunicator
{

    /**
     * Localized message put into the TranslationResult when the request or response handling
     * throws; the exception's own detail is not passed on.
     */
    private static final String ERROR_MESSAGE = MSG.getMsg( "error" );

    /**
     * Communicate with deepl to translate text, without specifying the source language of the submitted text.
     *
     * @param textToTranslate to be translated
     * @param targetLanguage the language to be translated in
     * @param responseHandler the handler to process the result
     */
    public void translate( String textToTranslate, String targetLanguage, TranslationHandler responseHandler )
    {
        // Single-line mode with no source language, so the whole text is sent as one element and
        // the service detects the language.
        translate( textToTranslate, false, targetLanguage, null, responseHandler );
    }

    /**
     * Communicate with deepl to translate text.
     *
     * @param textToTranslate to be translated
     * @param multiline if true, each non-empty line will be submitted separately
     * @param targetLanguage the language to be translated in
     * @param sourceLanguage the language to be translated from. Optional, if not known by the analysis.
     * @param responseHandler the handler to process the result
     */
    public void translate( String textToTranslate, boolean multiline, String targetLanguage, @Nullable String sourceLanguage, TranslationHandler responseHandler )
    {
        // Read before the task is queued, so the background thread uses the key and URL that were
        // current when translate was called.
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        // The key is stored encrypted (see DeepLConfigStructure.save) and decrypted here only for
        // the request header.
        String finalApiKey = Encryption.decrypt( configuration.get( com.inet.plugin.deepl.structure.DeepLConfigStructure.API_KEY ) );
        String urlString = configuration.get( com.inet.plugin.deepl.structure.DeepLConfigStructure.API_URL );

        ForkJoinPool.commonPool().execute( new Runnable()
        {
            @Override
            @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "The URL can only be set by the admin user.")
            public void run()
            {
                String result = null;
                String error = null;
                HttpURLConnection con = null;
                try
                {
                    URL url = new URL( urlString );
                    con = (HttpURLConnection)url.openConnection();
                    con.setRequestMethod( "POST" );

                    con.setRequestProperty( "Content-Type", "application/json" );
                    con.setRequestProperty( "Authorization", "DeepL-Auth-Key " + finalApiKey );

                    con.setDoOutput( true );
                    OutputStreamWriter outPutStreamWriter = new OutputStreamWriter( con.getOutputStream(), StandardCharsets.UTF_8 );

                    String jsonInputString = "";
                    HashMap<String, Object> requestData = new HashMap<>();
                    if( multiline )
                    {
                        // Each non-empty line becomes its own text element: Hello, an empty line
                        // and World are sent as two elements, and the results are later joined
                        // with one newline, so the empty line is not restored.
                        requestData.put( "text", Arrays.stream( textToTranslate.split( "\n" ) ).filter( str -> !str.isEmpty() ).collect( Collectors.toCollection( ArrayList::new ) ) );
                    }
                    else
                    {
                        // Outside multiline mode the text goes unchanged as a one-element list,
                        // because the text field is always sent as a list.
                        requestData.put( "text", List.of( textToTranslate ) );
                    }

                    requestData.put( "target_lang", targetLanguage );
                    if( sourceLanguage != null )
                    {
                        requestData.put( "source_lang", sourceLanguage );
                    }
                    // Asks the service to keep the input's formatting, such as punctuation and
                    // casing, instead of correcting it.
                    requestData.put( "preserve_formatting", true );
                    jsonInputString += new Json().toJson( requestData );

                    outPutStreamWriter.write( jsonInputString );
                    outPutStreamWriter.flush();
                    outPutStreamWriter.close();

                    // The \A delimiter matches only at the start of input, so next() returns the
                    // whole body as one token; an error status makes getInputStream throw, which
                    // ends in the generic error.
                    try( Scanner s = new Scanner( con.getInputStream(), StandardCharsets.UTF_8.name() ) )
                    {
                        String content = s.useDelimiter( "\\A" ).next();
                        Json json = new Json();
                        HashMap map = json.fromJson( content, HashMap.class );

                        List<HashMap> translations = (List)map.get( "translations" );
                        List<String> textTrasnalations = new ArrayList<>();
                        for( HashMap entry : translations )
                        {
                            // Entries without a text value are skipped rather than added as null.
                            String text = (String)entry.get( "text" );
                            if( text != null )
                            {
                                // Two typographic quote characters are replaced by a plain double
                                // quote in every translated text.
                                text = text.replace( (char)8222, '"' ).replace( (char)8220, '"' );
                                textTrasnalations.add( text );
                            }
                        }

                        try
                        {
                            // For multiline input this yields one translated line per submitted
                            // line; in single-line mode it is the only translation.
                            result = textTrasnalations.stream().collect( Collectors.joining( "\n" ) );
                        }
                        catch( Exception e )
                        {
                            responseHandler.handle( new TranslationResult( null, e.getMessage() ) );
                        }
                    }
                }
                catch( Exception e )
                {
                    error = ERROR_MESSAGE;
                }
                finally
                {
                    // con stays null if building the URL or opening the connection failed, so
                    // there is then nothing to disconnect.
                    if( con != null )
                    {
                        con.disconnect();
                    }
                }

                // Runs on the pool thread after the connection is closed: result is filled on
                // success and error after an exception.
                responseHandler.handle( new TranslationResult( result, error ) );

            }
        } );
    }

}
