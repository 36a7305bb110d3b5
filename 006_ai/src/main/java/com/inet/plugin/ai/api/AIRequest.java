package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;
import com.inet.lib.util.StringFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data holder class for all necessary AI request data used in {@link Communicator#runRequest(AIRequest)}.
 */
@PublicApi
public class AIRequest
{

    private String category;
    @Nonnull
    private String userText;
    @Nonnull
    private final ResponseHandler responseHandler;
    @Nonnull
    private final List<ConversationStep> previousConversation;
    /**
     * Defaults to true, so only toolsToUse may be called unless this is changed.
     */
    private boolean limitedToProvidedTools = true;
    @Nullable
    private final List<AITool> toolsToUse;
    @Nullable
    private String systemPrompt;
    private boolean forceTool;
    /**
     * Defaults to 5. setMaximumToolCalls stores any int without a range check.
     */
    private int maximumToolCalls = 5;
    private boolean streaming;
    /**
     * Set by cancel() and never reset.
     */
    private boolean canceled;
    private Consumer<StreamChunk> streamHandler;
    @Nullable
    private List<String> resourceIds;
    @Nullable
    private Consumer<ToolStreamChunk> toolStreamHandler;

    /**
     * Create a new AI Request data holder for the communicator.
     * The user text is added to the conversation as a user step, unless it is empty and the
     * conversation ends with a tool step.
     * @param category name under which this request is done.
     * @param userText the text of the user choosing what he/she wants from the AI
     * @param responseHandler the handler expecting a response from the AI with conversation history in case of chat continuation. The response handler must be non-<code>null</code>.
     * @param previousConversation the history of the current chat, in which the user wants to continue talking
     * @param toolsToUse the tools available for this request, can be <code>null</code>
     */
    public AIRequest( //
            @Nonnull String category, //
            @Nonnull String userText, //
            @Nonnull ResponseHandler responseHandler, //
            @Nullable List<ConversationStep> previousConversation, //
            @Nullable List<@Nonnull AITool> toolsToUse)
    {
        this.category = category;
        this.userText = userText;
        this.responseHandler = responseHandler;
        // A null history is replaced by a new mutable list. A supplied list is stored, not copied,
        // so the caller's list receives the user step appended below.
        this.previousConversation = previousConversation != null ? previousConversation : new ArrayList<>();
        this.toolsToUse = toolsToUse;
        // The user step is skipped only when the history ends with a tool step and userText is
        // empty. This continues after a tool result without an empty user message. Example: [user,
        // assistant, tool] with "" stays at 3 steps, while "go on" makes 4. An empty history
        // always gets the user step, even for "".
        if (this.previousConversation.isEmpty() || !StringFunctions.isEmpty(userText)
                || this.previousConversation.get(this.previousConversation.size() - 1)
                        .getStepType() != ConversationStepType.tool)
        {
            // This step keeps the constructor text. A later setUserText does not change it.
            this.previousConversation.add(new ConversationStep(userText, ConversationStepType.user));
        }
    }

    /**
     * Get the userText of the request.
     * @return the userRequest for the first message.
     */
    @Nonnull
    public String getUserText()
    {
        return userText;
    }

    /**
     * @return the handler as provided in the constructor. This will never be <code>null</code>.
     */
    @Nonnull
    public ResponseHandler getResponseHandler()
    {
        return responseHandler;
    }

    /**
     * Get the full conversation history.
     * Contains the first user Request already!
     * @return the history provided in the constructor or initialized in the constructor.
     */
    @Nonnull
    public List<ConversationStep> getPreviousConversation()
    {
        return previousConversation;
    }

    /**
     * AI call may only use the {@link AITool AI Tools} provided, otherwise it can use all (registered tools)
     * present.
     * @return <code>true</code> means that the AI-Tool call is locked to the tools, otherwise it is <code>false</code>
     */
    public boolean isLimitedToProvidedTools()
    {
        return limitedToProvidedTools;
    }

    /**
     * Set whether or not the tools used in the conversation are limited to the provided ones only.
     * The default value is <code>true</code>.
     * @param limitedToProvidedTools <code>true</code> means that the AI-Tool call is locked to the tools.
     *            <code>false</code> means that the AI-Tool call can use all AI-Tools found.
     */
    public void setLimitedToProvidedTools(boolean limitedToProvidedTools)
    {
        this.limitedToProvidedTools = limitedToProvidedTools;
    }

    /**
     * Get the tools available for the request. Can be <code>null</code> if none was provided in constructor.
     *
     * @return a collection of all available AI Tools (if non-<code>null</code>)
     * @see AIRequest#isLimitedToProvidedTools() on how to use it.
     */
    @Nullable
    public List<AITool> getToolsToUse()
    {
        return toolsToUse;
    }

    /**
     * Get the system prompt of this request.
     * @return the provided system prompt or <code>null</code> if none was provided.
     */
    @Nullable
    public String getSystemPrompt()
    {
        return systemPrompt;
    }

    /**
     * Set a system prompt for this request.
     * @param systemPrompt - the prompt to be set, can be <code>null</code>.
     */
    public void setSystemPrompt(@Nullable String systemPrompt)
    {
        this.systemPrompt = systemPrompt;
    }

    /**
     * If <code>true</code> the conversation cannot stop on a non-tool-call.
     *
     * @return <code>true</code> if the AI needs to reply with tool calls and cannot stop due to own result conclusion.
     */
    public boolean isForceTool()
    {
        return forceTool;
    }

    /**
     * Set if the AI request should force the AI to talk with a tool (until max limit is reached)
     *
     * @param forceTool if <code>true</code> the conversation cannot stop on a non-tool-call.
     */
    public void setForceTool(boolean forceTool)
    {
        this.forceTool = forceTool;
    }

    /**
     * Set the amount of maximum tool calls a conversation can do. by default it is 5.
     * @param toolCalls the amount of tool calls the AI can perform
     */
    public void setMaximumToolCalls(int toolCalls)
    {
        // Zero or negative values are stored as given.
        maximumToolCalls = toolCalls;
    }

    /**
     * Get the amount of maximum tool calls a conversation can do.
     *
     * @return the amount of tool calls allowed
     */
    public int getMaximumToolCalls()
    {
        return maximumToolCalls;
    }

    /**
     * Set the conversation to continue talking with from the given history.
     * This will clear any previous conversation history first.
     *
     * @param previousConversation the history to be set
     */
    public void setPreviousConversation(List<ConversationStep> previousConversation)
    {
        // The list object is final, so it is refilled in place. Holders of
        // getPreviousConversation() see the new steps. The user step added by the constructor is
        // dropped unless it is in the argument.
        List<ConversationStep> steps = new ArrayList<>(previousConversation);
        this.previousConversation.clear();
        this.previousConversation.addAll(steps);
    }

    /**
     * @return the category that was set in the constructor.
     */
    public String getCategory()
    {
        return category;
    }

    /**
     * Get the handler which will be called on every Tool Call Stream.
     * <b>A provider might not support Tool Call streaming</b>
     *
     * @return <code>null</code> if no handler is set or a
     *         {@link Consumer} which consumes tool call chunk parts and their guid.
     * @see #setStreamHandler(Consumer) for normal text response chunk streaming.
     */
    @Nullable
    public Consumer<ToolStreamChunk> getToolStreamHandler()
    {
        return toolStreamHandler;
    }

    /**
     * Set a handler for tool streaming.
     * <b>Not all providers support tool call streaming</b>
     * <p>
     * The handler will receive tool call streaming data.
     * You must use the GUID for the chunking to group the correct tool call text.
     *
     * @param toolStreamHandler the handler to feed tool call information
     * @see #setStreamHandler(Consumer) for normal text response chunk streaming.
     */
    public void setToolStreamHandler(@Nullable Consumer<ToolStreamChunk> toolStreamHandler)
    {
        this.toolStreamHandler = toolStreamHandler;
    }

    /**
     * Whether the request is set to streaming mode.
     *
     * @return <code>true</code> if set to streaming
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    /**
     * If the underwriting LLM supports streaming, then set it to streaming mode.
     * The text chunks can be fed to the {@link MarkDownChunks} to get the full HTML.
     *
     * @param streaming if the response text should be created in chunks
     * @see #getStreamHandler()
     */
    public void setStreaming(boolean streaming)
    {
        this.streaming = streaming;
    }

    /**
     * If <code>streaming</code> is <code>true</code> this handler must be set,
     * as it handles each text chunk as they come in.
     *
     * @return the text chunk consumer as set by {@link #setStreamHandler(Consumer)}
     * @see #isStreaming()
     */
    public Consumer<StreamChunk> getStreamHandler()
    {
        // Null unless setStreamHandler was called, even when streaming is true.
        return streamHandler;
    }

    /**
     * Stream the text collected for this request automatically to a consumer.
     * This can be made as a way to fill an HTML for example like:
     *
     * <pre>
     * {
     *     &#64;code
     *     MarkDownChunks chunks = new MarkDownChunks();
     *     AIRequest request = new AIRequest(...);
     *     request.setStreamHandler(chunks::appendChunk);
     * }
     * </pre>
     * This requires <code>streaming</code> to be set to <code>true</code>.
     *
     * @param streamHandler the text chunk consumer to be set
     * @see #setStreaming(boolean)
     */
    public void setStreamHandler(Consumer<StreamChunk> streamHandler)
    {
        this.streamHandler = streamHandler;
    }

    /**
     * Replace the user text of this request.
     * <p>
     * This text may differ from the <code>userText</code> given as a constructor argument,
     * for example to hold the text the user actually entered in the chat.
     * @param userText the text for the first user request sent to the AI.
     */
    public void setUserText(String userText)
    {
        // Only the stored text changes. The user step already in the history keeps the constructor
        // text.
        this.userText = userText;
    }

    /**
     * This is to set resource IDs which have been uploaded to a specific AI.
     * @return the resource id's to be used or <code>null</code> if none exists.
     */
    @Nullable
    public List<String> getResourceIds()
    {
        return resourceIds;
    }

    /**
     * Provide resource ID's which the AI should use.
     * @param resourceIds the ids to provide the resources.
     */
    public void setResourceIds(@Nullable List<String> resourceIds)
    {
        this.resourceIds = resourceIds;
    }

    /**
     * Mark this request as canceled.
     */
    public void cancel()
    {
        // Only sets the flag returned by isCanceled(). This method itself stops nothing.
        canceled = true;
    }

    /**
     * @return <code>true</code> if the request was canceled
     */
    public boolean isCanceled()
    {
        return canceled;
    }
}
