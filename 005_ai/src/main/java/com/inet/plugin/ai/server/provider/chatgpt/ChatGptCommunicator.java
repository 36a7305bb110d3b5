/*
 * Sends chat requests to a chat completions endpoint in the OpenAI format and passes the answer to
 * the request's response handler, read either from one JSON reply or from a stream of server sent
 * events. sendRequest trims the conversation and reads the key on the caller's thread, then posts
 * the body from buildRequestBody on a common pool thread. When the answer holds tool calls,
 * handleToolCalls runs them under the user's scope, adds their results to the conversation and
 * sends again, counting down the request's tool call budget. Subclasses change the endpoint, model
 * and authorization through the protected hooks. A canceled request ends without a handler call at
 * each checked point.
 */
package com.inet.plugin.ai.server.provider.chatgpt;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolDefinitions;
import com.inet.plugin.ai.api.ContentSizeExceededHandler;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.api.ConversationStepType;
import com.inet.plugin.ai.api.ResponseHandler;
import com.inet.plugin.ai.api.StreamChunk;
import com.inet.plugin.ai.api.ToolStreamChunk;
import com.inet.plugin.ai.server.logging.AILogEvents;
import com.inet.plugin.ai.server.provider.base.BaseCommunicator;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Communicator for the OpenAI chat completions API, with streaming and the tool call loop. The other services that
 * speak this API (DeepSeek, Mistral, Azure, Ollama, llama.cpp, custom end points) override {@link #getUrl()} and
 * the other hooks.
 */
public class ChatGptCommunicator extends BaseCommunicator
{

    /**
     * Never null; sent ahead of the request's own system prompt in buildRequestBody.
     */
    private final String systemPrompt;

    /**
     * Sent as the model field unless a subclass overrides getModel.
     */
    private final String model;

    /**
     * Decrypted only through getApiKey, once per sendRequest.
     */
    private final String encryptedApiKey;

    /**
     * Name under which both the query log and the token usage log are written.
     */
    private final String logSource;

    /**
     * Passed to ContentSizeExceededHandler to trim the conversation and to callTool for tool
     * results.
     */
    private final long maxContentSize;

    /**
     * Never null; when not empty it is sent as the reasoning_effort field.
     */
    private final String reasoningLevel;

    /**
     * @param systemPrompt the system prompt of the provider, may be empty
     * @param model the model
     * @param encryptedApiKey the encrypted API key, may be empty
     * @param logSource the name under which queries are logged
     * @param maxContentSize the content size limit in tokens, 0 for none
     */
    public ChatGptCommunicator( String systemPrompt, String model, String encryptedApiKey, String logSource, long maxContentSize )
    {
        // An empty reasoning level means buildRequestBody adds no reasoning_effort field.
        this( systemPrompt, model, encryptedApiKey, logSource, maxContentSize, "" );
    }

    /**
     * @param systemPrompt the system prompt of the provider, may be empty
     * @param model the model
     * @param encryptedApiKey the encrypted API key, may be empty
     * @param logSource the name under which queries are logged
     * @param maxContentSize the content size limit in tokens, 0 for none
     * @param reasoningLevel the reasoning effort, empty for none
     */
    public ChatGptCommunicator( String systemPrompt, String model, String encryptedApiKey, String logSource, long maxContentSize,
                                String reasoningLevel )
    {
        // Null is turned into an empty string so buildRequestBody can call isEmpty and concatenate
        // without null checks.
        this.systemPrompt = systemPrompt == null ? "" : systemPrompt;
        this.model = model;
        this.encryptedApiKey = encryptedApiKey;
        this.logSource = logSource;
        this.maxContentSize = maxContentSize;
        this.reasoningLevel = reasoningLevel == null ? "" : reasoningLevel;
    }

    /**
     * @return the URL of the chat completions end point
     */
    protected String getUrl()
    {
        // The path is always appended, so the system property must hold only the base; a base
        // ending in a slash gives a double slash before v1.
        return System.getProperty( "ai.openai.url", "https://api.openai.com" ) + "/v1/chat/completions";
    }

    /**
     * @return the model that is sent
     */
    protected String getModel()
    {
        return model;
    }

    /**
     * @return the plain API key, empty for none
     */
    protected String getApiKey()
    {
        // Decrypted on every call; sendRequest calls it once before handing off to the pool
        // thread.
        return Encryption.decrypt( encryptedApiKey );
    }

    /**
     * Sets the authorization header.
     *
     * @param conn the connection
     * @param apiKey the plain API key, nothing is set if it is empty
     */
    protected void setAuthHeader( @Nonnull HttpURLConnection conn, @Nullable String apiKey )
    {
        // With a null or blank key no Authorization header is sent at all.
        if( apiKey != null && !apiKey.isBlank() )
        {
            conn.setRequestProperty( "Authorization", "Bearer " + apiKey );
        }
    }

    /**
     * Returns at once; the answer arrives later on a pool thread through the request's handlers.
     */
    @Override
    public void runRequest( @Nonnull AIRequest request )
    {
        // read on the caller's thread, the request runs on a pool thread
        sendRequest( request, UserManager.getInstance().getCurrentUserAccount() );
    }

    /**
     * Also the re-entry point of the tool loop: handleToolCalls calls it again with the account
     * captured on the first call.
     */
    private void sendRequest( @Nonnull AIRequest request, @Nullable UserAccount userAccount )
    {
        // The trimmed list is added to below, so the response carries the conversation including
        // the new assistant step.
        List<ConversationStep> step = ContentSizeExceededHandler.getConversationForProvider( request, maxContentSize );
        // Read before the hand-off, so the pool task only uses the already decrypted value.
        String key = getApiKey();
        // The whole HTTP exchange runs in this task; exceptions are caught inside it, so the
        // caller never sees them.
        ForkJoinPool.commonPool().execute( new Runnable()
        {
            @SuppressFBWarnings( value = { "URLCONNECTION_SSRF_FD" }, justification = "the url is configured" )
            @Override
            public void run()
            {
                ResponseHandler handler = request.getResponseHandler();
                String content = null;
                String errorMessage = null;
                HttpURLConnection conn = null;
                // Stays -1 unless the failed connection reports an HTTP status.
                int errorCode = -1;
                try
                {
                    conn = (HttpURLConnection)new URL( getUrl() ).openConnection();
                    conn.setRequestMethod( "POST" );
                    conn.setRequestProperty( "Content-Type", "application/json" );
                    setAuthHeader( conn, key );
                    // setDoOutput must precede getOutputStream, otherwise writing the body fails.
                    conn.setDoOutput( true );

                    String requestBody = buildRequestBody( request, step );
                    AIServerPlugin.LOGGER.debug( requestBody );
                    try( OutputStream os = conn.getOutputStream() )
                    {
                        os.write( requestBody.getBytes( StandardCharsets.UTF_8 ) );
                    }
                    // Logged only after the body was written; a failure while connecting or
                    // writing skips the query log.
                    AILogEvents.Query.log( userAccount, request.getUserText(), logSource, request.getCategory() );

                    if( request.isStreaming() )
                    {
                        // The stream reader works on a copy of the conversation and calls the
                        // handler itself, so the code below is skipped.
                        handleStreamResponse( conn, request, new ArrayList<>( step ), userAccount );
                        return;
                    }

                    // For an error status getInputStream throws, which leads to the catch block
                    // where the status is read.
                    String responseString = IOFunctions.readString( conn.getInputStream(), StandardCharsets.UTF_8 );
                    if( request.isCanceled() )
                    {
                        AIServerPlugin.LOGGER.debug( "[ChatGptCommunicator] Request canceled before processing response" );
                        return;
                    }
                    // Usage is logged before the choices are examined, so tokens are recorded even
                    // when no message is present.
                    HashMap<String, Object> responseJson = new Json().fromJson( responseString, HashMap.class );
                    logUsage( responseJson, userAccount, request );
                    List<Map<String, Object>> choices = (List<Map<String, Object>>)responseJson.get( "choices" );
                    // Only the first choice is used; a missing or empty choices list, or a choice
                    // without a message, yields a fixed text that is still reported as a success.
                    Map<String, Object> message = choices == null || choices.isEmpty() ? null : (Map<String, Object>)choices.get( 0 ).get( "message" );
                    if( message == null )
                    {
                        content = "No response content received";
                    }
                    else
                    {
                        // May be null when the message carries only tool calls.
                        content = (String)message.get( "content" );
                        List<Map<String, Object>> toolCalls = (List<Map<String, Object>>)message.get( "tool_calls" );
                        if( toolCalls != null && !toolCalls.isEmpty() )
                        {
                            // The assistant step holding the calls is added before any tool
                            // result, since tool messages must follow the assistant message that
                            // requested them.
                            step.add( new ConversationStep( content, toolCalls ) );
                            // From here handleToolCalls owns the reply, so this task must not call
                            // the handler.
                            handleToolCalls( toolCalls, new ArrayList<>( step ), request, userAccount );
                            return;
                        }
                    }
                }
                catch( Exception ex )
                {
                    AIServerPlugin.LOGGER.error( ex );
                    try
                    {
                        // getResponseCode can throw itself, which leaves errorCode at -1.
                        errorCode = conn != null ? conn.getResponseCode() : -1;
                    }
                    catch( IOException ignore )
                    {
                        // no HTTP status, e.g. the connection was refused
                    }
                    // With an HTTP status the message comes from the connection, otherwise from
                    // the exception; for example a 401 reply gives errorCode 401 and a connection
                    // based message.
                    errorMessage = errorCode > 0 ? StringFunctions.getUserFriendlyErrorMessage( conn ) : StringFunctions.getUserFriendlyErrorMessage( ex );
                }

                // Checked again after a success or a failure, so a canceled request never reaches
                // the handler.
                if( request.isCanceled() )
                {
                    AIServerPlugin.LOGGER.debug( "[ChatGptCommunicator] Request canceled before calling response handler" );
                    return;
                }
                // On failure no assistant step is added, so the conversation stays as it was sent.
                if( errorMessage == null )
                {
                    step.add( new ConversationStep( content, ConversationStepType.assistant ) );
                }
                // The content is passed as null whenever there is an error message.
                handler.handle( new AIResponse( errorMessage == null ? content : null, errorMessage, step, errorCode ) );
            }
        } );
    }

    /**
     * Reads the server sent events of a streamed answer: text deltas go to the stream handler, tool call fragments
     * are joined by their index.
     */
    private void handleStreamResponse( HttpURLConnection conn, @Nonnull AIRequest request, @Nonnull ArrayList<ConversationStep> step,
                                       @Nullable UserAccount userAccount )
        throws IOException
    {
        // Collects all text deltas so the final step holds the whole answer.
        StringBuilder text = new StringBuilder();
        // One id per streamed answer, shared by text and tool argument chunks so receivers can
        // group them.
        GUID streamId = GUID.generateNew();
        // Keyed by call index, so the calls come out in index order whatever order their fragments
        // arrive in.
        TreeMap<Integer, Map<String, Object>> toolCalls = new TreeMap<>();
        try( BufferedReader reader = new BufferedReader( new InputStreamReader( conn.getInputStream(), StandardCharsets.UTF_8 ) ) )
        {
            String line;
            while( ( line = reader.readLine() ) != null )
            {
                // Blank separator lines and any line without the data prefix are skipped.
                if( !line.startsWith( "data:" ) )
                {
                    continue;
                }
                // Drops the five characters of the data prefix; trim removes the optional space
                // after it.
                String data = line.substring( 5 ).trim();
                // The end marker stops reading even if more lines follow.
                if( "[DONE]".equals( data ) )
                {
                    break;
                }
                HashMap<String, Object> event = new Json().fromJson( data, HashMap.class );
                logUsage( event, userAccount, request );
                List<Map<String, Object>> choices = (List<Map<String, Object>>)event.get( "choices" );
                // Events without a delta map in the first choice, such as a usage-only event with
                // empty choices, are skipped after their usage was logged.
                if( choices == null || choices.isEmpty() || !( choices.get( 0 ).get( "delta" ) instanceof Map ) )
                {
                    continue;
                }
                Map<String, Object> delta = (Map<String, Object>)choices.get( 0 ).get( "delta" );
                if( delta.get( "content" ) instanceof String content && !content.isEmpty() )
                {
                    // Cancellation is checked only before text chunks; returning here closes the
                    // reader and calls no handler.
                    if( request.isCanceled() )
                    {
                        AIServerPlugin.LOGGER.debug( "[ChatGptCommunicator] Request canceled before sending stream chunk" );
                        return;
                    }
                    text.append( content );
                    // The stream handler is optional; the text is collected either way.
                    if( request.getStreamHandler() != null )
                    {
                        request.getStreamHandler().accept( new StreamChunk( content, streamId ) );
                    }
                }
                if( delta.get( "tool_calls" ) instanceof List<?> deltaCalls )
                {
                    for( Object deltaCall : deltaCalls )
                    {
                        addToolCallDelta( toolCalls, (Map<String, Object>)deltaCall, request, streamId );
                    }
                }
            }
        }

        if( request.isCanceled() )
        {
            AIServerPlugin.LOGGER.debug( "[ChatGptCommunicator] Request canceled after the stream" );
            return;
        }
        // Tool calls win over text: any text streamed alongside becomes the step text, or null
        // when none came.
        if( !toolCalls.isEmpty() )
        {
            List<Map<String, Object>> calls = new ArrayList<>( toolCalls.values() );
            step.add( new ConversationStep( text.isEmpty() ? null : text.toString(), calls ) );
            handleToolCalls( calls, step, request, userAccount );
            return;
        }
        // With no tool calls the answer is the collected text, an empty string if no content
        // arrived.
        step.add( new ConversationStep( text.toString(), ConversationStepType.assistant ) );
        request.getResponseHandler().handle( new AIResponse( text.toString(), null, step ) );
    }

    /**
     * Joins one streamed fragment of a tool call into the call of the same index.
     */
    private static void addToolCallDelta( TreeMap<Integer, Map<String, Object>> toolCalls, Map<String, Object> deltaCall, AIRequest request,
                                          GUID streamId )
    {
        // A fragment without an index opens the next slot: with calls 0 and 1 stored it goes to
        // index 2.
        int index = deltaCall.get( "index" ) instanceof Number number ? number.intValue() : toolCalls.size();
        // The first fragment of an index creates the call with empty arguments so later fragments
        // can be concatenated.
        Map<String, Object> call = toolCalls.computeIfAbsent( index, i -> {
            Map<String, Object> newCall = new HashMap<>();
            newCall.put( "type", "function" );
            Map<String, Object> function = new HashMap<>();
            function.put( "arguments", "" );
            newCall.put( "function", function );
            return newCall;
        } );
        Map<String, Object> function = (Map<String, Object>)call.get( "function" );
        // An id or name in a later fragment replaces the stored one.
        if( deltaCall.get( "id" ) instanceof String id )
        {
            call.put( "id", id );
        }
        if( deltaCall.get( "function" ) instanceof Map<?, ?> deltaFunction )
        {
            if( deltaFunction.get( "name" ) instanceof String name )
            {
                function.put( "name", name );
            }
            if( deltaFunction.get( "arguments" ) instanceof String arguments && !arguments.isEmpty() )
            {
                // Argument pieces are joined in arrival order: "{\"a\":" then "1}" gives {"a":1}.
                function.put( "arguments", function.get( "arguments" ) + arguments );
                // Argument pieces that arrive before the name are stored but not streamed.
                if( request.getToolStreamHandler() != null && function.get( "name" ) != null )
                {
                    request.getToolStreamHandler().accept( new ToolStreamChunk( (String)function.get( "name" ), arguments, streamId ) );
                }
            }
        }
    }

    /**
     * Runs the tool calls of the AI and sends the results back to it, until it answers with text or the maximum of
     * tool call rounds is reached.
     */
    private void handleToolCalls( List<Map<String, Object>> toolCalls, ArrayList<ConversationStep> step, AIRequest request,
                                  @Nullable UserAccount userAccount )
    {
        ResponseHandler handler = request.getResponseHandler();
        // Canceled requests end here without running any tool or calling the handler.
        if( request.isCanceled() )
        {
            AIServerPlugin.LOGGER.debug( "[ChatGptCommunicator] Request canceled before handling tool calls" );
            return;
        }
        // Decremented once per round, not per call: with a budget of 3 the third round leaves 0
        // and ends the loop.
        request.setMaximumToolCalls( request.getMaximumToolCalls() - 1 );
        boolean hasResults = false;
        for( Map<String, Object> toolCall : toolCalls )
        {
            // The pool thread has no current user, so each tool runs inside the requesting user's
            // scope; a null account runs without one, which try-with-resources allows.
            try( UserAccountScope userAccountScope = userAccount == null ? null : UserAccountScope.create( userAccount.getID() ) )
            {
                String response = callTool( request, toolCall, maxContentSize );
                if( response != null )
                {
                    hasResults = true;
                }
                // Each result carries the call id so buildRequestBody can link it by tool_call_id;
                // a call without a result is recorded as TOOL_FINISH.
                step.add( new ConversationStep( response != null ? response : AIResponse.TOOL_FINISH, ConversationStepType.tool,
                                                (String)toolCall.get( "id" ) ) );
            }
            catch( Throwable e )
            {
                AIServerPlugin.LOGGER.error( "[ChatGptCommunicator] Exception in tool call", e );
                // The first failing tool ends the round; later calls are not run and the
                // conversation so far goes to the handler.
                handler.handle( new AIResponse( null, e.getMessage(), step ) );
                return;
            }
        }
        // The conversation, with the assistant calls and tool results, is stored on the request
        // before the next send.
        request.setPreviousConversation( step );

        // Checked after the tools ran, so the last round's results are in the response but are not
        // sent to the AI.
        if( request.getMaximumToolCalls() <= 0 )
        {
            handler.handle( new AIResponse( null, AIServerPlugin.MSG.getMsg( "maximumtoolcallsreached" ), step ) );
        }
        else if( hasResults )
        {
            if( request.isCanceled() )
            {
                AIServerPlugin.LOGGER.debug( "[ChatGptCommunicator] Request canceled before recursive tool call" );
                return;
            }
            // the results go back to the AI, which may now answer with text
            request.setForceTool( false );
            // Starts a new pool task and returns, so this thread finishes while the follow-up
            // request runs.
            sendRequest( request, userAccount );
        }
        else
        {
            // When no tool returned a result, the handler gets TOOL_FINISH as the content instead
            // of a new request.
            handler.handle( new AIResponse( AIResponse.TOOL_FINISH, null, step ) );
        }
    }

    private void logUsage( Map<String, Object> responseJson, @Nullable UserAccount userAccount, AIRequest request )
    {
        // Usage is logged only when the reply carries a usage map; replies without one log
        // nothing.
        if( responseJson.get( "usage" ) instanceof Map<?, ?> usage )
        {
            AILogEvents.logUsage( userAccount, (Map<String, Object>)usage, logSource, request.getCategory() );
        }
    }

    /**
     * Builds the JSON body of a chat completions request.
     *
     * @param request the request
     * @param conversation the conversation to send
     * @return the body
     */
    public String buildRequestBody( @Nonnull AIRequest request, @Nonnull List<ConversationStep> conversation )
    {
        List<Map<String, Object>> messages = new ArrayList<>();
        String system = systemPrompt;
        // The provider prompt comes first and the request prompt follows after a blank line; "A"
        // and "B" give "A\n\nB", either alone is used as is, and neither adds no system message.
        if( request.getSystemPrompt() != null && !request.getSystemPrompt().isEmpty() )
        {
            system = system.isEmpty() ? request.getSystemPrompt() : system + "\n\n" + request.getSystemPrompt();
        }
        if( !system.isEmpty() )
        {
            messages.add( message( "system", system ) );
        }
        for( ConversationStep step : conversation )
        {
            Map<String, Object> message;
            // Step kinds are tested in order: tool calls first, then a tool result by its call id,
            // then the step type.
            if( step.getToolCalls() != null )
            {
                // The text of a tool call step may be null when the AI sent only calls.
                message = message( "assistant", step.getText() );
                List<Map<String, Object>> calls = new ArrayList<>();
                for( Map<String, Object> toolCall : step.getToolCalls() )
                {
                    Map<String, Object> function = (Map<String, Object>)toolCall.get( "function" );
                    Object arguments = function.get( "arguments" );
                    // Linked maps keep the field order of the generated JSON.
                    Map<String, Object> callFunction = new LinkedHashMap<>();
                    callFunction.put( "name", function.get( "name" ) );
                    // calls of other providers hold the arguments as map
                    callFunction.put( "arguments", arguments instanceof String ? arguments : new Json().toJson( function.get( "args" ) ) );
                    Map<String, Object> call = new LinkedHashMap<>();
                    call.put( "id", toolCall.get( "id" ) );
                    call.put( "type", "function" );
                    call.put( "function", callFunction );
                    calls.add( call );
                }
                message.put( "tool_calls", calls );
            }
            else if( step.getToolCallId() != null )
            {
                // Tool results go out with role tool and the id of the call they answer.
                message = message( "tool", step.getText() );
                message.put( "tool_call_id", step.getToolCallId() );
            }
            else
            {
                ConversationStepType type = step.getStepType();
                // Only the assistant and system types keep their own role name; every other type
                // is sent as user.
                message = message( type == ConversationStepType.assistant || type == ConversationStepType.system ? type.name() : "user", step.getText() );
            }
            messages.add( message );
        }

        Map<String, Object> body = new LinkedHashMap<>();
        body.put( "model", getModel() );
        body.put( "messages", messages );

        List<Map<String, Object>> tools = null;
        // An unlimited request offers every tool definition; a limited one with a null tool list
        // offers none.
        if( !request.isLimitedToProvidedTools() )
        {
            tools = AIToolDefinitions.getToolDefinitions();
        }
        else if( request.getToolsToUse() != null )
        {
            tools = new ArrayList<>();
            for( AITool tool : request.getToolsToUse() )
            {
                tools.add( AIToolDefinitions.toFunctionSpec( tool ) );
            }
        }
        // tool_choice is sent only together with tools; required forces the AI to call one.
        if( tools != null && !tools.isEmpty() )
        {
            body.put( "tools", tools );
            body.put( "tool_choice", request.isForceTool() ? "required" : "auto" );
        }
        if( request.isStreaming() )
        {
            // The stream flag is what makes the reply arrive as server sent events for
            // handleStreamResponse.
            body.put( "stream", Boolean.TRUE );
        }
        if( !reasoningLevel.isEmpty() )
        {
            body.put( "reasoning_effort", reasoningLevel );
        }
        return new Json().toJson( body );
    }

    private static Map<String, Object> message( String role, @Nullable String content )
    {
        // Role first, then content; the content may be null for an assistant step with tool calls
        // only.
        Map<String, Object> message = new LinkedHashMap<>();
        message.put( "role", role );
        message.put( "content", content );
        return message;
    }

    @Override
    public String uploadResource( @Nonnull InputStream resourceStream, @Nonnull String name, @Nonnull String mimeType ) throws IOException
    {
        // Every upload is refused; the message text comes from the plugin's message bundle.
        throw new UnsupportedOperationException( AIServerPlugin.MSG.getMsg( "uploadnotsupported" ) );
    }
}
