/*
 * Sends chat requests to the Claude messages endpoint over HTTP and hands each result to the
 * request's response handler on a common-pool thread. sendRequest builds a JSON body from the
 * conversation, posts it, then reads either one JSON reply or a server-sent event stream through
 * handleStreamResponse. When the model asks for tools, handleToolCalls runs them, records their
 * results as conversation steps and may call sendRequest again, so a single runRequest can cause
 * several round trips until the tool-call budget runs out or no tool returns a result. Tool
 * definitions are turned into JSON schema maps by the static toolToMap, describeParameter and
 * addParameters methods.
 */
package com.inet.plugin.ai.server.provider.claude;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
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
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Communicator for the Claude AI service.
 */
public class ClaudeCommunicator extends BaseCommunicator
{

    /**
     * Resolved once when the class loads; the stream path sends it when a stream yields neither
     * text nor tool calls.
     */
    private static final String connectionErrorMessage = AIServerPlugin.MSG.getMsg( "ai.errorconnecting" );

    private final String model;

    /**
     * Stays encrypted in the field; getApiKey decrypts it for each request, so no plaintext key is
     * kept in the object.
     */
    private final String encryptedApiKey;

    private final String logSource;

    /**
     * Passed to ContentSizeExceededHandler to limit the conversation sent, and to callTool for
     * each tool run.
     */
    private final long maxContentSize;

    /**
     * Counts requests that have been submitted but not finished. It changes only inside
     * synchronized blocks on this instance: incremented on the caller's thread before the task is
     * queued and decremented in the worker's finally block, so queued work is counted too.
     */
    private volatile int pendingRequests;

    public ClaudeCommunicator( String model, String encryptedApiKey, String logSource, long maxContentSize )
    {
        // A null model falls back to a fixed default model name.
        this.model = model != null ? model : "claude-3-5-sonnet-20240620";
        this.encryptedApiKey = encryptedApiKey;
        this.logSource = logSource;
        this.maxContentSize = maxContentSize;
    }

    /**
     * Protected so subclasses can supply the key another way; the result goes into the x-api-key
     * header.
     */
    protected String getApiKey()
    {
        return Encryption.decrypt( encryptedApiKey );
    }

    /**
     * The user is looked up on the caller's thread and passed along, so the pool worker can log
     * queries for it and run tools inside that user's scope.
     */
    @Override
    public void runRequest( @Nonnull AIRequest request )
    {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        sendRequest( request, userAccount );

    }

    /**
     * Returns at once; the HTTP exchange runs on the common pool and its outcome reaches the
     * caller only through the request's ResponseHandler, or not at all if the request is canceled.
     * The tool-call path calls this again with the same request.
     */
    private void sendRequest( @Nonnull AIRequest request, @Nullable UserAccount userAccount )
    {
        // The size-limited conversation is both the source of the request body and the list that
        // the reply steps are appended to.
        var conversation = ContentSizeExceededHandler.getConversationForProvider( request, maxContentSize );

        String userText = request.getUserText();
        ResponseHandler handler = request.getResponseHandler();
        var step = conversation;
        // The key is decrypted here, before submission, so the worker only captures the plain
        // string.
        String key = getApiKey();
        // Incrementing before execute means the counter already covers a task that is still
        // waiting for a pool thread.
        synchronized ( this )
        {
            pendingRequests++;
        }
        ForkJoinPool.commonPool().execute( new Runnable()
        {
            @SuppressFBWarnings(value =
            { "URLCONNECTION_SSRF_FD" }, justification = "any model in this url is ok")
            @Override
            public void run()
            {
                String content = null;
                String errorMessage = null;
                HttpURLConnection conn = null;
                int errorCode = -1; // load the error code from the HttpUrlConnection

                // The base URL comes from the system property ai.claude.url when set, otherwise
                // https plus getApiHost; the property value must include the scheme because
                // /v1/messages is appended directly.
                try
                {
                    // Set API endpoint
                    URL url = new URL( System.getProperty( "ai.claude.url", "https://" + getApiHost() ) + "/v1/messages" );
                    conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod( "POST" );
                    // The API key and a fixed API version header are sent with every request; the
                    // version selects the response format parsed below.
                    conn.setRequestProperty( "x-api-key", key );
                    conn.setRequestProperty( "anthropic-version", "2023-06-01" );
                    conn.setRequestProperty( "Content-Type", "application/json" );
                    // Needed before getOutputStream, otherwise the POST body cannot be written.
                    conn.setDoOutput( true );

                    String requestBody = buildRequestBody( request, step );
                    // Logs the whole body at debug level, which includes system prompt and
                    // conversation text.
                    AIServerPlugin.LOGGER.debug( requestBody );
                    try (OutputStream os = conn.getOutputStream())
                    {
                        // The body is always sent as UTF-8, matching how replies are decoded.
                        byte[] input = requestBody.getBytes( StandardCharsets.UTF_8 );
                        os.write( input, 0, input.length );
                    }

                    StringBuilder queryContent = new StringBuilder( userText );
                    // Only the user's text is logged as the query, and only after the body has
                    // been written without error.
                    AILogEvents.Query.log( userAccount, queryContent.toString(), logSource, request.getCategory() );

                    // The return still passes through the finally block below, so the pending
                    // counter is decremented after the whole stream, including any tool calls, has
                    // been handled; the handler call at the end is skipped because the stream path
                    // calls the handler itself.
                    if ( request.isStreaming() )
                    {
                        handleStreamResponse( conn, request, handler, userAccount );
                        return; // Return early as streaming will handle the response
                    }

                    // Handle response in non-streaming mode
                    String responseString = IOFunctions.readString( conn.getInputStream(), StandardCharsets.UTF_8 );

                    // Check if request was canceled before processing response
                    if ( request.isCanceled() )
                    {
                        AIServerPlugin.LOGGER.debug( "[ClaudeCommunicator] Request canceled before processing response" );
                        return;
                    }

                    // The reply is expected to be a JSON object whose content entry is a list of
                    // typed blocks such as text or tool_use.
                    var responseJson = (HashMap<String, Object>)( new Json() ).fromJson( responseString, HashMap.class );

                    var choices = (List<HashMap<String, Object>>)responseJson.get( "content" );
                    if ( choices != null && !choices.isEmpty() )
                    {
                        // Find tool_use blocks in the content
                        boolean hasToolUse = false;
                        // Every tool_use block is kept, in reply order, so several calls in one
                        // reply are run as one batch.
                        List<Map<String, Object>> toolUses = new ArrayList<>();
                        for ( HashMap<String, Object> choice : choices )
                        {
                            if ( "tool_use".equals( choice.get( "type" ) ) )
                            {
                                hasToolUse = true;
                                toolUses.add( choice );
                            }
                        }

                        if ( hasToolUse )
                        {
                            // Tool use(s) present
                            if ( request.isCanceled() )
                            {
                                AIServerPlugin.LOGGER.debug( "[ClaudeCommunicator] Request canceled before handling tool calls" );
                                return;
                            }

                            // Takes the text of the first block only; for a reply like [text
                            // "Checking", tool_use] it is "Checking", and it is null when the
                            // first block is itself a tool_use.
                            content = (String)choices.get( 0 ).get( "text" );
                            List<Map<String, Object>> toolCalls = toFunctionCalls( toolUses );

                            // The assistant step with the tool calls is appended first, so the
                            // tool result steps that follow refer to ids already present in the
                            // conversation.
                            step.add( new ConversationStep( content, toolCalls ) );
                            handleToolCalls( toolCalls, new ArrayList<>( step ), request, userAccount, handler );
                            return; // Return early as tool calls will handle the response
                        }

                        // No tool calls, extract text content directly
                        StringBuilder text = new StringBuilder();
                        // All text blocks are joined without separators; blocks without text are
                        // skipped.
                        for ( HashMap<String, Object> choice : choices )
                        {
                            if ( choice.get( "text" ) != null )
                            {
                                text.append( (String)choice.get( "text" ) );
                            }
                        }
                        content = text.toString();
                    }
                    else
                    {
                        // This placeholder counts as success, so it is appended as an assistant
                        // step below.
                        content = "No response content received";
                    }
                }
                catch ( Exception ex )
                {
                    AIServerPlugin.LOGGER.error( ex );
                    // conn is null when building the URL or opening the connection failed; then
                    // errorCode stays -1.
                    errorMessage = StringFunctions.getUserFriendlyErrorMessage( conn );
                    try
                    {
                        errorCode = conn != null ? conn.getResponseCode() : -1;
                    }
                    catch ( IOException ignore )
                    {
                        // ignore error codes
                    }
                }
                finally
                {
                    // Synchronizes on the outer instance, the same lock as the increment, since
                    // this code runs inside the anonymous Runnable.
                    synchronized ( ClaudeCommunicator.this )
                    {
                        pendingRequests--;
                    }
                }

                // Check if request was canceled before calling response handler
                if ( request.isCanceled() )
                {
                    AIServerPlugin.LOGGER.debug( "[ClaudeCommunicator] Request canceled before calling response handler" );
                    return;
                }

                // Only successful replies become part of the conversation; on failure the handler
                // still gets the unchanged steps with the message and status code.
                if ( errorMessage == null )
                {
                    step.add( new ConversationStep( content, ConversationStepType.assistant ) );
                }
                handler.handle( new AIResponse( content, errorMessage, step, errorCode ) );
            }
        } );
    }

    /**
     * Reads the event stream line by line, forwards each text fragment to the stream handler and
     * each tool input fragment to the tool stream handler, and builds the tool calls from their
     * start, delta and stop events. After the stream ends it either runs the collected tool calls,
     * reports the gathered text, or reports a connection error.
     */
    private void handleStreamResponse( HttpURLConnection conn, @Nonnull AIRequest request, ResponseHandler handler,
                                       @Nullable UserAccount userAccount )
        throws IOException
    {
        // This path starts from the request's previous conversation, not from the size-limited
        // list built in sendRequest.
        ArrayList<ConversationStep> step = new ArrayList<>( request.getPreviousConversation() );
        StringBuilder currentContent = new StringBuilder();
        Map<String, Object> currentToolCall = null;
        boolean inToolCall = false;
        boolean hasToolCalls = false;
        // One id for the whole response, so every text and tool chunk of this stream can be
        // grouped by the receiver.
        GUID streamId = GUID.generateNew();
        StringBuilder currentToolInput = new StringBuilder();
        // Tool calls are added in the order their blocks start, which is the order they are later
        // run.
        List<Map<String, Object>> toolCalls = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader( conn.getInputStream(), StandardCharsets.UTF_8 ) ))
        {
            String line;
            while ( ( line = reader.readLine() ) != null )
            {
                // Blank lines only separate events and carry nothing.
                if ( line.isEmpty() )
                {
                    continue;
                }

                String eventType = null;
                String data = null;

                if ( line.startsWith( "event:" ) )
                {
                    // After an event line the next line is read as its data; if that line is not a
                    // data line it is consumed anyway and the event is dropped.
                    eventType = line.substring( 6 ).trim();
                    String dataLine = reader.readLine(); // zweite Zeile lesen
                    if ( dataLine != null && dataLine.startsWith( "data:" ) )
                    {
                        data = dataLine.substring( 5 ).trim();
                    }
                }
                else if ( line.startsWith( "data:" ) )
                {
                    // A data line without a preceding event line leaves eventType null, so the
                    // ping filter below only applies to named events.
                    data = line.substring( 5 ).trim();
                }

                if ( data == null )
                {
                    continue;
                }

                // Keep-alive events carry no content and are not parsed.
                if ( "ping".equals( eventType ) )
                {
                    continue;
                }

                var event = (HashMap<String, Object>)( new Json() ).fromJson( data, HashMap.class );
                String type = (String)event.get( "type" );

                if ( "message_start".equals( type ) )
                {
                    // A new message starts with empty text and tool input buffers.
                    currentContent = new StringBuilder();
                    inToolCall = false;
                    currentToolInput = new StringBuilder();
                }
                else if ( "content_block_start".equals( type ) )
                {
                    var contentBlock = (HashMap<String, Object>)event.get( "content_block" );
                    String blockType = (String)contentBlock.get( "type" );
                    if ( "tool_use".equals( blockType ) )
                    {
                        // A tool call is registered in toolCalls as soon as its block starts, with
                        // the same map object that later receives the parsed input.
                        inToolCall = true;
                        currentToolCall = new HashMap<>();
                        currentToolCall.put( "id", (String)contentBlock.get( "id" ) );
                        currentToolCall.put( "type", "tool_use" );
                        currentToolCall.put( "name", contentBlock.get( "name" ) );
                        Map<String, Object> inputBlock = new HashMap<>();
                        // Until the streamed input arrives, "input" holds a copy of the start
                        // block's input. Partial JSON collected by content_block_stop replaces it.
                        // If no partial JSON arrived, the copy stays.
                        if ( contentBlock.get( "input" ) instanceof Map )
                        {
                            inputBlock.putAll( (Map<String, Object>)contentBlock.get( "input" ) );
                        }
                        currentToolCall.put( "input", inputBlock );
                        toolCalls.add( currentToolCall );
                    }
                }
                else if ( "content_block_delta".equals( type ) )
                {
                    // Text deltas are streamed and gathered; input deltas are only gathered while
                    // a tool block has been seen.
                    HashMap<String, Object> delta = (HashMap<String, Object>)event.get( "delta" );
                    String deltaType = (String)delta.get( "type" );
                    if ( "text_delta".equals( deltaType ) )
                    {
                        String content = (String)delta.get( "text" );
                        if ( content != null && !content.isEmpty() )
                        {
                            // Check if request was canceled before processing content
                            if ( request.isCanceled() )
                            {
                                AIServerPlugin.LOGGER.debug( "[ClaudeCommunicator] Request canceled before sending stream chunk" );
                                // Returning here leaves the reader and connection to be closed by
                                // the try-with-resources, and no handler is called.
                                return;
                            }

                            currentContent.append( content );
                            request.getStreamHandler().accept( new StreamChunk( content, streamId ) );
                        }
                    }
                    else if ( "input_json_delta".equals( deltaType ) && inToolCall )
                    {
                        String partialInput = (String)delta.get( "partial_json" );
                        if ( partialInput != null )
                        {
                            // Fragments are plain pieces of one JSON text, for example {"ci and
                            // ty":"Bern"} give {"city":"Bern"} that is parsed only when the block
                            // stops.
                            currentToolInput.append( partialInput );
                            // Stream the tool input if there is a handler
                            if ( request.getToolStreamHandler() != null && currentToolCall != null
                                && currentToolCall.get( "name" ) != null && !partialInput.isEmpty() )
                            {
                                String toolName = currentToolCall.get( "name" ).toString();
                                request.getToolStreamHandler().accept( new ToolStreamChunk( toolName, partialInput, streamId ) );
                            }
                        }
                    }
                }
                else if ( "content_block_stop".equals( type ) )
                {
                    if ( inToolCall && currentToolCall != null )
                    {
                        // Try to parse accumulated tool input
                        try
                        {
                            // An empty buffer keeps the input copied from the start block.
                            if ( !currentToolInput.isEmpty() )
                            {
                                var args = (Map<String, Object>)( new Json() ).fromJson( currentToolInput.toString(), HashMap.class );
                                currentToolCall.put( "input", args );
                            }

                        }
                        catch ( Exception e )
                        {
                            AIServerPlugin.LOGGER.error( "Failed to parse tool call input JSON: " + currentToolInput, e );
                            // A tool input that is not valid JSON ends the stream with the generic
                            // connection error.
                            handler.handle( new AIResponse( null, AIServerPlugin.MSG.getMsg( "ai.errorconnecting" ), step ) );
                            return;
                        }
                        // Set only after a successful parse, so a tool block that is started but
                        // never stopped does not by itself trigger tool handling.
                        hasToolCalls = true;
                    }
                    // Cleared after every block stop so input from one tool call cannot leak into
                    // the next.
                    currentToolInput = new StringBuilder();
                }
                else if ( "message_stop".equals( type ) )
                {
                    // The loop also ends when the stream closes without this event.
                    break;
                }
            }
        }

        // Handle any tool calls that were collected
        if ( hasToolCalls )
        {
            // Check if request was canceled before handling tool calls
            if ( request.isCanceled() )
            {
                AIServerPlugin.LOGGER.debug( "[ClaudeCommunicator] Request canceled before handling streaming tool calls" );
                return;
            }

            // When the stream carried neither tool calls nor text, the handler gets the connection
            // error.
            List<Map<String, Object>> toolCallList = toFunctionCalls( toolCalls );
            // The assistant step keeps any text streamed before the tool calls together with the
            // calls in function form.
            step.add( new ConversationStep( currentContent.toString(), toolCallList ) );

            handleToolCalls( toolCallList, step, request, userAccount, handler );
        }
        else if ( !currentContent.isEmpty() )
        {
            // Check if request was canceled before calling response handler
            if ( request.isCanceled() )
            {
                AIServerPlugin.LOGGER.debug( "[ClaudeCommunicator] Request canceled before calling streaming response handler" );
                return;
            }

            // Text-only replies are appended as an assistant step and returned as the response
            // content.
            step.add( new ConversationStep( currentContent.toString(), ConversationStepType.assistant ) );
            handler.handle( new AIResponse( currentContent.toString(), null, step ) );
        }
        else if ( !request.isCanceled() )
        {
            // A canceled request gets no handler call at all.
            handler.handle( new AIResponse( null, connectionErrorMessage, step ) );
        }
    }

    /**
     * Converts tool_use maps {id, name, input} into the function form {id, type function, function
     * {name, args}}, which is what buildRequestBody reads back when the conversation is sent
     * again. For {id t1, name search, input {q x}} it yields {id t1, type function, function {name
     * search, args {q x}}}.
     */
    private List<Map<String, Object>> toFunctionCalls( List<Map<String, Object>> toolUses )
    {
        List<Map<String, Object>> toolCalls = new ArrayList<>();
        for ( var tool : toolUses )
        {
            Map<String, Object> toolCall = tool;
            String toolId = (String)toolCall.get( "id" );
            Map<String, Object> toolCallMap = new HashMap<>();
            toolCallMap.put( "id", toolId );
            toolCallMap.put( "type", "function" );
            Map<String, Object> function = new HashMap<>();
            function.put( "name", toolCall.get( "name" ) );
            function.put( "args", toolCall.get( "input" ) );
            toolCallMap.put( "function", function );
            toolCalls.add( toolCallMap );
        }
        return toolCalls;
    }

    /**
     * Runs every tool call of one model reply, appends a tool step per call, then decides between
     * stopping at the budget, another round trip to the model, or a final success response. The
     * first exception stops the batch and reports its message.
     */
    private void handleToolCalls( List<Map<String, Object>> toolCalls, ArrayList<ConversationStep> step,
                                  AIRequest request, UserAccount userAccount, ResponseHandler handler )
    {
        // Check if request was canceled before handling tool calls
        if ( request.isCanceled() )
        {
            AIServerPlugin.LOGGER.debug( "[ClaudeCommunicator] Request canceled before handling tool calls" );
            return;
        }

        // The budget drops by one per batch, not per call: with a budget of 3, the third batch
        // brings it to 0 and ends with the maximum-reached message even if results are pending.
        request.setMaximumToolCalls( request.getMaximumToolCalls() - 1 );
        boolean toolCallError = false;
        for ( var toolCall : toolCalls )
        {
            // A null resource is allowed in try-with-resources and is simply not closed, so
            // anonymous requests run tools without a user scope.
            try (UserAccountScope userAccountScope = userAccount == null ? null : UserAccountScope.create( userAccount.getID() ))
            {
                // A non-null result is stored as the tool step and marks that the model must be
                // asked again; a null result is recorded as a check mark.
                String response = callTool( request, toolCall, maxContentSize );
                if ( response != null )
                {
                    toolCallError = true;
                }
                else
                {
                    response = "✅";
                }
                step.add( new ConversationStep( response != null ? response : "✅", ConversationStepType.tool,
                                                (String)toolCall.get( "id" ) ) );
            }
            catch ( Throwable e )
            {
                AIServerPlugin.LOGGER.error( "[ClaudeCommunicator] Exception in tool call", e );
                handler.handle( new AIResponse( null, e.getMessage(), step ) );
                return;
            }
        }
        // Stored on the request so the follow-up sendRequest, which reads the request again,
        // includes the tool results.
        request.setPreviousConversation( step );

        if ( request.getMaximumToolCalls() <= 0 )
        {
            AIServerPlugin.LOGGER.debug( "[ClaudeCommunicator] Maximum tool calls reached, calling handler" );
            handler.handle( new AIResponse( null, AIServerPlugin.MSG.getMsg( "maximumtoolcallsreached" ), step ) );
        }
        else if ( toolCallError )
        {
            // Check if request was canceled before recursive call
            if ( request.isCanceled() )
            {
                AIServerPlugin.LOGGER.debug( "[ClaudeCommunicator] Request canceled before recursive tool call" );
                return;
            }

            // send the tool results back to the model
            request.setForceTool( false );
            // Starts another asynchronous round trip; the current worker finishes and its pending
            // count is released in sendRequest's finally block.
            sendRequest( request, userAccount );
        }
        else
        {
            // Check if request was canceled before calling tool handler
            if ( request.isCanceled() )
            {
                AIServerPlugin.LOGGER.debug( "[ClaudeCommunicator] Request canceled before calling tool finish handler" );
                return;
            }

            // When no tool returned a result, the check mark is the final content and the model is
            // not asked again.
            handler.handle( new AIResponse( "✅", null, step ) );
        }
    }

    /**
     * Overridable host name; ignored when the ai.claude.url system property is set.
     */
    protected String getApiHost()
    {
        return "api.anthropic.com";
    }

    @Override
    public String uploadResource( @Nonnull InputStream resource, @Nonnull String fileName, @Nonnull String mimeType ) throws IOException
    {
        // This provider has no upload support, so every call throws.
        throw new UnsupportedOperationException( AIServerPlugin.MSG.getMsg( "uploadnotsupported" ) );
    }

    /**
     * Maps conversation steps to messages: assistant steps keep the assistant role and every other
     * step type is sent as user. Adds system prompt, model, a fixed token limit, tool definitions
     * and the stream flag, then serializes the map to JSON.
     */
    public String buildRequestBody( @Nonnull AIRequest request, @Nonnull List<ConversationStep> step )
    {
        HashMap<String, Object> requestBody = new HashMap<>();

        List<Map<String, Object>> messages = new ArrayList<>();
        for ( var msg : step )
        {
            Map<String, Object> message = new HashMap<>();
            message.put( "role", msg.getStepType() == ConversationStepType.assistant ? "assistant" : "user" );
            List<Map<String, Object>> toolCalls = msg.getToolCalls();
            if ( toolCalls != null )
            {
                // Tool-call steps are rebuilt as tool_use blocks from the function form produced
                // by toFunctionCalls.
                var tools = toolCalls.stream().map( tool -> {
                    Map<String, Object> toolBlock = new HashMap<>();
                    toolBlock.put( "type", "tool_use" );
                    Map<String, Object> function = (Map<String, Object>)tool.get( "function" );
                    toolBlock.put( "name", function.get( "name" ) );
                    toolBlock.put( "input", function.get( "args" ) );
                    toolBlock.put( "id", tool.get( "id" ) );
                    return toolBlock;
                } ).collect( Collectors.toList() );

                message.put( "content", tools );
                // Add the main message content
                if ( msg.getText() != null && !msg.getText().isEmpty() )
                {
                    // Any text of a tool-call step goes into a separate assistant message placed
                    // before the tool_use message.
                    messages.add( new HashMap<>( Map.of( "content", msg.getText(), "role", "assistant" ) ) );
                }
            }
            else
            {
                if ( msg.getToolCallId() != null )
                {
                    // A tool result is sent in a user message as a single tool_result block tied
                    // to its call id.
                    Map<String, Object> content = new HashMap<>();
                    content.put( "type", "tool_result" );
                    content.put( "tool_use_id", msg.getToolCallId() );
                    content.put( "content", msg.getText() );
                    message.put( "content", List.of( content ) );
                }
                else
                {
                    message.put( "content", msg.getText() );
                    if ( msg.getToolCallId() != null )
                    {
                        message.put( "tool_call_id", msg.getToolCallId() );
                    }
                }
            }
            messages.add( message );
        }

        requestBody.put( "messages", messages );

        String systemPrompt = request.getSystemPrompt();
        if ( systemPrompt != null )
        {
            requestBody.put( "system", systemPrompt );
        }

        requestBody.put( "model", model );
        // The reply length is capped at 1024 tokens for every request.
        requestBody.put( "max_tokens", 1024 );

        // Unless the request is limited to its own tools, every registered AITool extension is
        // offered; a limited request with no tool list offers none.
        if ( !request.isLimitedToProvidedTools() )
        {
            // Add tool definitions
            requestBody.put( "tools", buildToolDefinitions( DynamicExtensionManager.getInstance().get( AITool.class ) ) );
            if ( request.isForceTool() )
            {
                // With type any the model must call one of the offered tools.
                requestBody.put( "tool_choice", Map.of( "type", "any" ) );
            }
        }
        else if ( request.getToolsToUse() != null )
        {
            // Add tool definitions
            requestBody.put( "tools", buildToolDefinitions( request.getToolsToUse() ) );
            if ( request.isForceTool() )
            {
                requestBody.put( "tool_choice", Map.of( "type", "any" ) );
            }
        }

        if ( request.isStreaming() )
        {
            // Without this flag the service replies with one JSON object, which the non-streaming
            // path expects.
            requestBody.put( "stream", Boolean.TRUE );
        }

        return new Json().toJson( requestBody );
    }

    /**
     * Reuses the function map from toolToMap and renames parameters to input_schema, the key this
     * endpoint expects; the type and function wrapper is dropped.
     */
    private List<Map<String, Object>> buildToolDefinitions( List<AITool> tools )
    {
        return tools.stream().map( tool -> {
            var definition = (Map<String, Object>)toolToMap( tool ).get( "function" );
            definition.put( "input_schema", definition.get( "parameters" ) );
            definition.remove( "parameters" );
            return definition;
        } ).collect( Collectors.toList() );
    }

    /**
     * Converts an AITool to a map representation for JSON serialization.
     * 
     * @param aiTool the tool to convert
     * @return the map representation
     */
    public static Map<String, Object> toolToMap( AITool aiTool )
    {
        Map<String, Object> functionMap = new HashMap<>();
        functionMap.put( "name", aiTool.getName() );
        functionMap.put( "description", aiTool.getDescription() );

        Map<String, Object> parameters = new HashMap<>();
        // The resulting tool map is {type function, function {name, description, parameters {type
        // object, required, properties}}}.
        parameters.put( "type", "object" );
        addParameters( parameters, aiTool.getRequiredParameters(), aiTool.getOptionalParameters() );
        functionMap.put( "parameters", parameters );

        Map<String, Object> toolMap = new HashMap<>();
        toolMap.put( "type", "function" );
        toolMap.put( "function", functionMap );
        return toolMap;
    }

    /**
     * Builds the schema for one parameter, in insertion order starting with description. Array
     * types become type array with an items map; object types and object arrays get nested
     * required and properties from the parameter's own lists.
     */
    private static Map<String, Object> describeParameter( AITool.ParameterDescription param )
    {
        Map<String, Object> paramMap = new LinkedHashMap<>();
        paramMap.put( "description", param.description() );

        AITool.ParameterType type = param.type();
        String jsonType = type.getTypeName();
        // For an array parameter the element type name goes into items and the outer type is set
        // to array, e.g. an objectarray becomes {type array, items {type element name, required,
        // properties}}.
        if ( type.isArray() )
        {
            jsonType = "array";
            Map<String, Object> arrayMap = new HashMap<>();
            arrayMap.put( "type", type.getTypeName() );
            if ( type == AITool.ParameterType.objectarray )
            {
                addObjectParameter( arrayMap, param );
            }
            paramMap.put( "items", arrayMap );
        }
        else if ( type == AITool.ParameterType.object )
        {
            addObjectParameter( paramMap, param );
        }
        // Set after the nested maps are added, so the final type always reflects the array or
        // object decision above.
        paramMap.put( "type", jsonType );

        // add array of possible values
        if ( param.values() != null )
        {
            // The allowed values become a JSON schema enum.
            paramMap.put( "enum", param.values() );
        }

        return paramMap;
    }

    private static void addObjectParameter( Map<String, Object> arrayMap, AITool.ParameterDescription param )
    {
        addParameters( arrayMap, param.requiredParams(), param.optionalParams() );
    }

    /**
     * Fills properties from both lists, required ones first; required parameter names are also
     * listed under required. A null required list omits the required key, while properties is
     * always written, empty if both lists are null.
     */
    private static void addParameters( @Nonnull Map<String, Object> arrayMap, @Nullable List<AITool.ParameterDescription> requiredParams,
                                       @Nullable List<AITool.ParameterDescription> optionalParams )
    {
        Map<String, Object> properties = new LinkedHashMap<>();
        if ( requiredParams != null )
        {
            List<String> required = new ArrayList<>();
            for ( var parameter : requiredParams )
            {
                // A duplicate name replaces the earlier property entry; an optional parameter with
                // a required one's name overwrites its schema but the name stays in required.
                properties.put( parameter.name(), describeParameter( parameter ) );
                required.add( parameter.name() );
            }
            arrayMap.put( "required", required );
        }

        if ( optionalParams != null )
        {
            for ( var parameter : optionalParams )
            {
                properties.put( parameter.name(), describeParameter( parameter ) );
            }
        }

        arrayMap.put( "properties", properties );
    }
}
