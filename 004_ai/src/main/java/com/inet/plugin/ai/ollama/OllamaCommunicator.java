/*
 * Sends one prompt as a JSON POST to a configured endpoint and returns the model's reply through a
 * callback. Each request runs on a common-pool thread, so runRequest returns before any answer
 * exists. Earlier question and answer pairs, if given, are put in front of the query as plain
 * text. Each line of the reply is parsed as its own JSON object, and their "response" values are
 * joined into one text. Failures reach the same callback as error text, and the handler is called
 * at most once per request.
 */
package com.inet.plugin.ai.ollama;

import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ResponseHandler;
import com.inet.plugin.ai.core.TextEncoder;
import com.inet.plugin.ai.logging.GptEventType;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Provider for OLLAMA.
 */
public class OllamaCommunicator implements Communicator
{
    /**
     * Used exactly as given to open the connection, through openConnection3.
     */
    private final String baseUrl;

    /**
     * Sent as the "model" field of every request and named in the connection-refused message.
     */
    private final String model;

    /**
     * Recorded with each logged query.
     */
    private final String providerName;

    /**
     * Encodes history entries and the final prompt before they go into the JSON body.
     */
    private TextEncoder sanitizer = new TextEncoder();

    /**
     * @param baseUrl the URL of the OLLAMA endpoint
     * @param model the model to query
     * @param providerName that this OllamaCommunicator applies to
     */
    public OllamaCommunicator( String baseUrl, String model, String providerName )
    {
        this.baseUrl = baseUrl;
        this.model = model;
        this.providerName = providerName;
    }

    /**
     * Run a single AI query. See {@link Communicator} for details.
     */
    @Override
    public void runRequest( @Nonnull String queryContent, @Nonnull ResponseHandler aiResponseHandler )
    {
        // An empty history skips the "(Previously...)" prefix, so the prompt is the query alone.
        runRequest( queryContent, aiResponseHandler, new ArrayList<>() );
    }

    /**
     * Run a query with history. See {@link Communicator} for details.
     */
    @Override
    public void runRequest( @Nonnull String queryContent, @Nonnull ResponseHandler aiResponseHandler,
                            @Nonnull List<List<String>> queryHistory )
    {
        // Read on the caller's thread and captured by the task, which logs the query under this
        // account.
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        // Everything below runs asynchronously, and its only output is the call to
        // aiResponseHandler.
        ForkJoinPool.commonPool().execute( () -> {
            // An empty query ends at once with an empty response, so a caller waiting for a
            // callback still gets one.
            if( queryContent.isEmpty() )
            {
                aiResponseHandler.handle( new AIResponse( "", null ) );
                return;
            }

            // Set just before the success call to the handler, and checked in the catch block.
            boolean answered = false;
            try
            {
                HashMap<String, String> data = new HashMap<>();
                data.put( "model", model );
                String fullInput = queryContent;
                // Only elements 0 and 1 of each pair are used; a shorter pair throws an index
                // exception, which is caught below and reported as error text. For history
                // [["hi","hello"]] and query "q" the text becomes
                // "(Previously...)\nhi\nhello;\n----\n\nNow: q" before encoding.
                if( queryHistory.size() > 0 )
                {
                    // Append history of conversation if there is any
                    StringBuilder sb = new StringBuilder( "(Previously...)" );
                    queryHistory.stream().forEach(
                            conversationPair -> {
                                sb.append( "\n" + sanitizer.encode( conversationPair.get( 0 ) ) );
                                sb.append( "\n" + sanitizer.encode( conversationPair.get( 1 ) ) + ";" );
                            } );
                    fullInput = sb.toString() + "\n----\n\nNow: " + fullInput;
                }
                // The body is a JSON object with just the two string fields "model" and "prompt".
                data.put( "prompt", sanitizer.encode( fullInput ) );

                String json = new Json().toJson( data );

                // Opened through the overridable method, so a subclass can supply the connection.
                HttpURLConnection connection = openConnection3( baseUrl );
                connection.setRequestMethod( "POST" ); //$NON-NLS-1$
                // Both the connect and the read wait are limited to 30 seconds.
                connection.setReadTimeout( 30000 );
                connection.setConnectTimeout( 30000 );
                connection.setRequestProperty( "Content-Type", "application/json" );
                connection.setRequestProperty( "Accept", "application/json" );

                connection.setDoOutput( true );
                try( OutputStream os = connection.getOutputStream() )
                {
                    byte[] input = json.getBytes( "utf-8" );
                    os.write( input, 0, input.length );
                }

                // The query is logged only after the body has been written, and the logged text is
                // the unencoded fullInput.
                GptEventType.Query.logEvent( currentUser, fullInput, providerName );

                // Its value is not used. For a 404 or 410 status the getInputStream call below
                // throws FileNotFoundException, and for other error statuses an IOException, so
                // these end in the catch block.
                connection.getResponseCode();

                try( BufferedReader br = new BufferedReader( new InputStreamReader( connection.getInputStream(), "utf-8" ) ) )
                {
                    StringBuilder response = new StringBuilder();
                    String responseLine = null;
                    // A reply of {"response":"Hel"} and then {"response":"lo","done":true} gives
                    // "Hello". Lines without a "response" key add nothing.
                    while( (responseLine = br.readLine()) != null )
                    {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> result = new Json().fromJson( responseLine.trim(), HashMap.class );
                        Object responseElement = result.get( "response" );
                        if( responseElement != null )
                        {
                            response.append( responseElement );
                        }
                    }

                    // Set before the handler runs, so an exception thrown by the handler is only
                    // logged and does not cause a second, error call.
                    answered = true;
                    aiResponseHandler.handle( new AIResponse( response.toString(), null ) );
                }
            } catch( Exception ex )
            {
                // Every failure is logged, even after a successful answer has been delivered.
                AIServerPlugin.LOGGER.error( ex );
                if( answered )
                {
                    return;
                }
                // A refused connection and a not-found endpoint give the same localized message,
                // which names the model. Every other exception gives a generic user-friendly
                // message.
                if( ex instanceof ConnectException )
                {
                    aiResponseHandler.handle( new AIResponse( "", AIServerPlugin.MSG.getMsg( "ollama.connectionrefused", model ) ) );
                } else if( ex instanceof FileNotFoundException )
                {
                    aiResponseHandler.handle( new AIResponse( "", AIServerPlugin.MSG.getMsg( "ollama.connectionrefused", model ) ) );
                } else
                {
                    aiResponseHandler.handle( new AIResponse( "", StringFunctions.getUserFriendlyErrorMessage( ex ) ) );
                }
            }
        } );
    }

    /**
     * This is a function to have an overridable open connection method.
     * @param baseUrl the URL to connect to
     * @return the opened connection
     * @throws IOException if the connection cannot be opened
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "only checked urls here" )
    protected HttpURLConnection openConnection3( String baseUrl ) throws IOException
    {
        // A URL that does not yield an HTTP connection fails the cast. Inside runRequest that
        // ClassCastException is caught and reported as error text.
        return (HttpURLConnection) new URL( baseUrl ).openConnection();
    }
}
