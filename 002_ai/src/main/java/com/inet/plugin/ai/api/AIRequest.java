package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;
import com.inet.lib.util.StringFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Request to be sent to an AI provider.
 *
 */
@PublicApi
public class AIRequest {

  /**
   * Not final: setUserText can replace it later, but the user step already added to the
   * conversation keeps the original text.
   */
  @Nonnull
  private String userText;

  @Nonnull
  private final ResponseHandler responseHandler;

  /**
   * Never null. The list passed to the constructor is used and changed directly, not copied.
   */
  @Nonnull
  private final List<ConversationStep> previousConversation;

  @Nullable
  private final List<AITool> toolsToUse;

  private String category;

  @Nullable
  private String systemPrompt;

  /**
   * By default the AI may call only the tools in toolsToUse.
   */
  private boolean limitedToProvidedTools = true;

  private boolean forceTool;

  /**
   * Default of five tool call iterations per request. The setter does no range check.
   */
  private int maximumToolCalls = 5;


  private boolean streaming;

  /**
   * Set by cancel() and never reset. The request only records the flag.
   */
  private boolean canceled;
  /**
   * If {@link #streaming} is set to <code>true</code> then this handler is called with every newly incoming response part.
   */
  private Consumer<StreamChunk> streamHandler;

  /**
   * be able to pass a list of text LLM resources (client defined)
   */
  @Nullable
  private List<String> resourceIds;

  @Nullable
  private Consumer<ToolStreamChunk> toolStreamHandler;

  @Nullable
  private AIToolEventSink toolEventHandler;

  /**
   * By default, content above the size limit is sent anyway.
   */
  private ContentSizeExceededStrategy contentSizeExceededStrategy = ContentSizeExceededStrategy.SEND_ANYWAY;

  /**
   * Create a new Request for the category
   *
   * @param category - The category of the request
   * @param userText - The text to be processed by AI. Is not allowed to be <code>null</code>.
   * @param responseHandler - The handler that is notified with the result. Is not allowed to be <code>null</code>.
   * @param previousConversation - the history. Is allowed to be <code>null</code>
   * @param toolsToUse - the tools that are allowed to be used
   */
  public AIRequest(@Nonnull String category, @Nonnull String userText, @Nonnull ResponseHandler responseHandler, @Nullable List<ConversationStep> previousConversation, @Nullable List<@Nonnull AITool> toolsToUse) {
    this.category = category;
    this.userText = userText;
    this.responseHandler = responseHandler;
    // A null history becomes a new empty list, so later code never sees null.
    this.previousConversation = previousConversation != null ? previousConversation : new ArrayList<>();
    this.toolsToUse = toolsToUse;

    // the user text is added as a step unless an empty text continues a conversation that ended with a tool step
    List<ConversationStep> conversation = this.previousConversation;
    // Examples: a history ending in a tool step plus "" stays unchanged, so the call continues
    // after the tool result. An empty history plus "" gets one empty user step.
    if( conversation.isEmpty() || !StringFunctions.isEmpty(userText) || conversation.get(conversation.size() - 1).getStepType() != ConversationStepType.tool ) {
      // This adds to the caller's list when one was passed in.
      conversation.add(new ConversationStep(userText, ConversationStepType.user));
    }
  }

  /**
   * @return current user input.
   */
  @Nonnull
  public String getUserText() {
    return userText;
  }

  /**
   * @return Response handler for the request.
   */
  @Nonnull
  public ResponseHandler getResponseHandler() {
    return responseHandler;
  }

  /**
   * @return Previous conversation steps.
   */
  @Nonnull
  public List<ConversationStep> getPreviousConversation() {
    return previousConversation;
  }

  /**
   * Should the AI only return tools that were provided?
   *
   * @return default: <code>true</code>
   */
  public boolean isLimitedToProvidedTools() {
    return limitedToProvidedTools;
  }

  /**
   * If set to <code>true</code> the AI should only be allowed to call the tools provided with the request.
   *
   * @param limitedToProvidedTools if <code>true</code> the AI should only be allowed to call the tools provided. If <code>false</code> the AI can use any tool it assumes should be used.
   */
  public void setLimitedToProvidedTools(boolean limitedToProvidedTools) {
    this.limitedToProvidedTools = limitedToProvidedTools;
  }

  /**
   * @return List of tools that can be used.
   */
  @Nullable
  public List<AITool> getToolsToUse() {
    return toolsToUse;
  }

  /**
   * Allows to set an extra system prompt that is sent to the AI.
   *
   * @return the extra system prompt that is sent to the AI.
   */
  @Nullable
  public String getSystemPrompt() {
    return systemPrompt;
  }

  /**
   * Allows to set an extra system prompt that is sent to the AI.
   *
   * @param systemPrompt the text
   */
  public void setSystemPrompt( @Nullable String systemPrompt ) {
    this.systemPrompt = systemPrompt;
  }

  /**
   * @return If <code>true</code> the AI is forced to call one tool out of the provided tool list.
   */
  public boolean isForceTool() {
    return forceTool;
  }

  /**
   * @param forceTool If <code>true</code> the AI is forced to call one tool out of the provided tool list.
   */
  public void setForceTool(boolean forceTool) {
    this.forceTool = forceTool;
  }

  /**
   * Limits the maximum number of tool call iterations allowed per request.
   *
   * @param toolCalls the maximum number of tool calls to execute
   */
  public void setMaximumToolCalls( int toolCalls ) {
    this.maximumToolCalls = toolCalls;
  }

  /**
   * @return the maximum number of tool call iterations allowed per request.
   */
  public int getMaximumToolCalls() {
    return maximumToolCalls;
  }

  /**
   * Sets the conversation steps that were sent/received before this request.
   *
   * <p>
   * Note: if a previous conversation was already set during the construction with {@link #AIRequest(String, String, ResponseHandler, List, List)}, the new list overwrites that data.
   */
  public void setPreviousConversation( List<ConversationStep> previousConversation ) {
    // Replaces the content in place. The user step added by the constructor is lost unless the new
    // list contains it. Passing this same list keeps its content, and null throws before the list
    // is changed.
    List<ConversationStep> steps = new ArrayList<>( previousConversation );
    this.previousConversation.clear();
    this.previousConversation.addAll( steps );
  }

  /**
   * @return for which category this request (its results) can be used.
   */
  public String getCategory() {
    return category;
  }

  /**
   * @return If filled with a {@link Consumer} will call the handler with tool call results
   */
  @Nullable
  public Consumer<ToolStreamChunk> getToolStreamHandler() {
    return toolStreamHandler;
  }

  /**
   * @param handler can be filled  to get tool call results
   */
  public void setToolStreamHandler( @Nullable Consumer<ToolStreamChunk> handler ) {
    toolStreamHandler = handler;
  }

  /**
   * @return the receiver of the events of the tools that run for this request, may be null
   */
  @Nullable
  public AIToolEventSink getToolEventHandler() {
    return toolEventHandler;
  }

  /**
   * @param handler receives the events of the tools that run for this request, see {@link AIToolEventScope}
   */
  public void setToolEventHandler( @Nullable AIToolEventSink handler ) {
    toolEventHandler = handler;
  }

  /**
   * @return If streaming is activated the {@link #streamHandler} will be called with incoming response parts
   */
  public boolean isStreaming() {
    return streaming;
  }

  /**
   * @param streaming If this set to <code>true</code> the {@link #getStreamHandler()} will be called with every incoming response part.
   *                  Else the {@link #getResponseHandler()} will be called with the whole message.
   */
  public void setStreaming( boolean streaming ) {
    this.streaming = streaming;
  }

  /**
   * @return If {@link #streaming} is set to <code>true</code> then this handler is called with every newly incoming response part.
   */
  public Consumer<StreamChunk> getStreamHandler() {
    return streamHandler;
  }

  /**
   * Will be called with new response parts when {@link #isStreaming()} returns <code>true</code>
   * @param handler the method to call with new response parts
   */
  public void setStreamHandler( Consumer<StreamChunk> handler ) {
    this.streamHandler = handler;
  }

  /**
   * @param userText new entry that should be send to the AI
   */
  public void setUserText( String userText ) {
    // Replaces only the field. The conversation is not updated.
    this.userText = userText;
  }

  /**
   * @return Possible list of resource ids
   */
  @Nullable
  public List<String> getResourceIds() {
    return resourceIds;
  }

  /**
   * @param resourceIds the resourceIds to add to the request
   */
  public void setResourceIds( @Nullable List<String> resourceIds ) {
    this.resourceIds = resourceIds;
  }

  /**
   * Cancels the AIRequest
   */
  public void cancel() {
    this.canceled = true;
  }

  /**
   * @return true if the AIRequest was canceled
   */
  public boolean isCanceled() {
    return canceled;
  }

  /**
   * @return the strategy to exceed size limitations
   */
  public ContentSizeExceededStrategy getContentSizeExceededStrategy() {
    return contentSizeExceededStrategy;
  }

  /**
   * @param contentSizeExceededStrategy sets the strategy to exceed size limitations
   */
  public void setContentSizeExceededStrategy( ContentSizeExceededStrategy contentSizeExceededStrategy ) {
    this.contentSizeExceededStrategy = contentSizeExceededStrategy;
  }

}
