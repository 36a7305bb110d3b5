package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Response from an AI provider.
 *
 */
@PublicApi
public class AIResponse {

  public static final String TOOL_FINISH = "\u2705";

  /**
   * At most one of those values is non-<code>null</code>.<br>
   * The {@link #responseText} holds the result of the AI call.
   */
  @Nullable
  private String responseText;

  /**
   * At most one of those values is non-<code>null</code>.<br>
   * The {@link #errorText} holds the error (if one occurred) while calling the AI provider.
   */
  @Nullable
  private String errorText;

  /**
   * Stays -1 when created without a status code.
   */
  private int lastHttpStatusCode;

  /**
   * Stored as passed, without a copy or null check.
   */
  private List<ConversationStep> history;

  public AIResponse( @Nullable String responseText, @Nullable String errorText, @Nonnull List<ConversationStep> history ) {
    this( responseText, errorText, history, -1 );
  }

  public AIResponse( @Nullable String responseText, @Nullable String errorText, @Nonnull List<ConversationStep> history, int lastHttpStatusCode ) {
    this.responseText = responseText;
    this.errorText = errorText;
    this.lastHttpStatusCode = lastHttpStatusCode;
    this.history = history;
    // Checked after assignment, so the constructor throws rather than return an object with both
    // texts. Both null is allowed. The texts have no setters, so the rule holds for the object's
    // whole life.
    if( responseText != null && errorText != null ) {
      throw new IllegalArgumentException( "Only one can be non-null: responseText or errorText!" );
    }
  }

  /**
   * @return result of the AI call. Can be <code>null</code> if an error occurred.
   * If <code>null</code> there may be a {@link #getErrorText()}
   */
  @Nullable
  public String getResponseText() {
    return responseText;
  }

  /**
   * @return the error (if one occurred) while calling the AI provider. Can be <code>null</code> if the call was successfully.
   * If <code>null</code> there may be a {@link #getResponseText()}
   */
  @Nullable
  public String getErrorText() {
    return errorText;
  }

  /**
   * @return last encountered error code during communication with AI provider
   */
  public int getLastHttpStatusErrorCode() {
    return lastHttpStatusCode;
  }

  /**
   * @param httpCode encountered error code during communication with AI provider
   */
  public void setLastHttpStatusErrorCode( int httpCode ) {
    this.lastHttpStatusCode = httpCode;
  }

  /**
   * Returns the conversation history from all steps in the AI request process.
   * This list captures the complete sequence of interactions, including initial user input,
   * tool calls, responses, and any follow-up actions. For example, if a tool is called,
   * the history would include the original user message, the tool call itself, and the various responses.
   *
   * @return a {@link List} of {@link ConversationStep} objects representing the full interaction history.
   */
  @Nonnull
  public List<ConversationStep> getHistory() {
    return history;
  }
}
