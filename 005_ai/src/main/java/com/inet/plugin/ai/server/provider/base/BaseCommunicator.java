package com.inet.plugin.ai.server.provider.base;

import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIToolDefinitions;
import com.inet.plugin.ai.api.AIToolEvent;
import com.inet.plugin.ai.api.AIToolEventScope;
import com.inet.plugin.ai.api.AIToolEventSink;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.api.ResponseHandler;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the communicators of the server: the short forms of runRequest lead to {@link #runRequest(AIRequest)}.
 */
public abstract class BaseCommunicator implements Communicator
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void runRequest( @Nonnull String category, @Nonnull String userRequest, @Nonnull ResponseHandler responseHandler )
    {
        runRequest( category, userRequest, responseHandler, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void runRequest( @Nonnull String category, @Nonnull String userRequest, @Nonnull ResponseHandler responseHandler,
                            @Nullable List<ConversationStep> previousConversation )
    {
        runRequest( new AIRequest( category, userRequest, responseHandler, previousConversation, null ) );
    }

    /**
     * Calls the tool of a tool call of the AI. The tool event sink of the request is the current one while the tool
     * runs, and it gets a {@link AIToolEvent.Kind#tool_call} event when the call starts.
     *
     * @param request the request for which the AI called the tool
     * @param toolCall the tool call in the form {"id", "type": "function", "function": {"name", "arguments" or "args"}}
     * @param contentSizeLimit the content size limit of the provider
     * @return the result of {@link AIToolDefinitions#callTool(Map, List, boolean, long)}
     */
    @Nullable
    protected static String callTool( @Nonnull AIRequest request, @Nonnull Map<String, Object> toolCall, long contentSizeLimit )
    {
        AIToolEventSink sink = request.getToolEventHandler();
        try( AIToolEventScope scope = AIToolEventScope.open( sink ) )
        {
            if( sink != null && toolCall.get( "function" ) instanceof Map<?, ?> function )
            {
                String name = String.valueOf( function.get( "name" ) );
                sink.onEvent( new AIToolEvent( name, AIToolEvent.Kind.tool_call, Map.of( "phase", "start", "name", name ) ) );
            }
            return AIToolDefinitions.callTool( toolCall, request.getToolsToUse(), request.isLimitedToProvidedTools(), contentSizeLimit );
        }
    }
}
