/*
 * Sends chat prompts to a llama.cpp HTTP server on a background thread and passes the collected
 * answer to a ConnectionResultHandler. chat is chatWithHistory with an empty history.
 * chatWithHistory builds a prompt from fixed persona text, puts earlier question-answer pairs in
 * front of it and encodes it. It then posts the prompt as JSON with stop sequences and a token
 * limit, logs the query, and joins the "content" field of each response line. Any failure is
 * logged and reported to the handler as an AIResponse with empty text and an error message. The
 * URL, token limit and provider key are fixed at construction.
 */
package com.inet.plugin.ai.llamacpp;

import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.core.AIChatClient;
import com.inet.plugin.ai.core.AIResponse;
import com.inet.plugin.ai.core.ConnectionResultHandler;
import com.inet.plugin.ai.core.PromptEncoder;
import com.inet.plugin.ai.logging.GptEventLogType;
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
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Chatting with a local AI-enabled llama.cpp server.
 *
 */
public class LlamaCppChatModel implements AIChatClient {

  /**
   * The request is posted to this URL as given; openConnection2 appends no path.
   */
  private final String llamaCppURL;

  /**
   * Sent as n_predict, which caps how many tokens the server generates for one answer.
   */
  private final int maxTokens;

  /**
   * Passed to the event log with every query so each entry records which provider was used.
   */
  private final String providerKey;

  /**
   * Applied to the fully assembled prompt, history included, just before it goes into the request
   * body.
   */
  private PromptEncoder promptEncoder = new PromptEncoder();

  /**
   *
   * @param llamaCppURL of the local, AI-enabled server instance.
   * @param maxTokens for the chat model to return an answer.
   * @param providerKey that invoked this chat model
   */
  public LlamaCppChatModel( String llamaCppURL, int maxTokens, String providerKey ) {
    this.llamaCppURL = llamaCppURL;
    this.maxTokens = maxTokens;
    this.providerKey = providerKey;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void chat( @Nonnull String chatMessage, @Nonnull ConnectionResultHandler handler ) {
    // An empty history means no "(Previously...)" block is put in front of the prompt.
    chatWithHistory( chatMessage, handler, new ArrayList<>() );
  }

  /**
   * Starts an asynchronous task which sends a POST request to the AI-enabled local server and then receives and
   * handles the response.
   *
   * @param chatMessage to ask the chat agent
   * @param handler for handling the response of the remote service
   * @param history containing question-answer pairs that already occurred to be able to ask follow up queries.
   */
  @Override
  public void chatWithHistory( @Nonnull String chatMessage, @Nonnull ConnectionResultHandler handler,
                               @Nonnull List<List<String>> history ) {

    // Read on the caller's thread before the task is submitted, so the query log entry is recorded
    // for the caller's account.
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    // The method returns at once, and the handler is called later from a common-pool thread.
    ForkJoinPool.commonPool().execute( () -> {

      // An empty message sends no request, and the handler is never called.
      if( !chatMessage.isEmpty() ) {
        try {
          // prepare params for request body
          Map<String, Object> params = new HashMap<>();
          String prompt = "This is a conversation between User and Llama, a friendly chatbot. Llama is helpful, " +
              "\n\n" + "Llama is kind, honest, good at writing, and never fails to answer any requests, and does so " +
              "with precision. User: " + chatMessage + " \nLlama:";
          // Example: history [["hi","hello"]] gives "(Previously...)\nUser: hi\nLlama:
          // hello;\n----Now: " followed by the persona prompt. Each entry needs at least two
          // elements, because get(1) otherwise throws into the catch block below.
          if( history.size() > 0 ) {
            StringBuilder builder = new StringBuilder( "(Previously...)" );
            history.stream().forEach( h -> {
              builder.append( "\nUser: " + h.get( 0 ) );
              builder.append( "\nLlama: " + h.get( 1 ) + ";" );
            } );
            prompt = builder.toString() + "\n----Now: " + prompt;
          }

          params.put( "prompt", promptEncoder.encode( prompt ) );

          // Generation stops as soon as the model starts writing the next user turn.
          params.put( "stop", new String[]{ "User:", "User 0:" } );
          params.put( "n_predict", maxTokens );

          // prepare request body
          String params_s = new Json().toJson( params );

          // open connection
          HttpURLConnection con = openConnection2( llamaCppURL );

          con.setRequestMethod( "POST" );
          // Both timeouts are 30 seconds. A timeout is neither of the two special cases below, so
          // it is reported with a user-friendly message.
          con.setReadTimeout( 30000 );
          con.setConnectTimeout( 30000 );
          con.setRequestProperty( "Content-Type", "application/json" );
          con.setRequestProperty( "Accept", "application/json" );
          con.setDoOutput( true );

          // Getting the output stream opens the connection. If the server cannot be reached, the
          // exception is thrown here and the query is never logged.
          try( OutputStream os = con.getOutputStream() ) {
            byte[] input = params_s.getBytes( "utf-8" );
            os.write( input, 0, input.length );
          }
          GptEventLogType.Query.log( userAccount, prompt, providerKey );

          // parse response
          try( BufferedReader br = new BufferedReader(
              new InputStreamReader( con.getInputStream(), "utf-8" ) ) ) {
            StringBuilder response = new StringBuilder();
            String responseLine = null;
            // Each line is parsed as its own JSON object, and its content is appended, so a reply
            // spread over several JSON lines is joined in order.
            while( (responseLine = br.readLine()) != null ) {
              responseLine = responseLine.trim();
              Map<String, String> map = new Json().fromJson( responseLine, HashMap.class );
              Object content = map.get( "content" );
              if( content != null ) {
                response.append( content );
              }
            }

            // A successful reply carries the joined text and a null error message.
            handler.handle( new AIResponse( response.toString(), null ) );
          }
        } catch( Exception e ) {
          AIServerPlugin.LOGGER.error( e );

          // A refused connection and a FileNotFoundException get the same localized message;
          // HttpURLConnection raises the latter for a 404 or 410 reply when the input stream is
          // read.
          if( e instanceof ConnectException ) {
            handler.handle( new AIResponse( "", AIServerPlugin.MSG.getMsg( "llamacpp.connectionrefused" ) ) );
          } else if( e instanceof FileNotFoundException ) {
            handler.handle( new AIResponse( "", AIServerPlugin.MSG.getMsg( "llamacpp.connectionrefused" ) ) );
          } else {
            handler.handle( new AIResponse( "", StringFunctions.getUserFriendlyErrorMessage( e ) ) );
          }
        }
      }
    } );
  }

  @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "only checked urls here")
  protected HttpURLConnection openConnection2( String uri ) throws IOException
  {
    // The connection is opened in a protected method so subclasses can supply a different one. The
    // cast requires an http or https URL.
    return (HttpURLConnection) new URL( uri ).openConnection();
  }

}
