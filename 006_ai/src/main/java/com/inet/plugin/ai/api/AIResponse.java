package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
* Data holder class of the AI response received from the {@link ResponseHandler#handle(AIResponse)} method.
*/
@PublicApi
public class AIResponse
{

    /**
     * Marker text for a finished tool.
     */
    public static final String TOOL_FINISH = "\u2705";

    @Nullable
    private String responseText;
    @Nullable
    private String errorText;
    /**
     * -1 means no HTTP status code was supplied.
     */
    private int lastHttpStatusErrorCode;
    private List<ConversationStep> history;

    /**
     * Instance constructor without a HTTP status error code.
     *
     * <b>Either set <code>responseText</code> or <code>errorText</code>.</b>
     *
     * @param responseText the response text, if the AI communication was successful. Can be <code>null</code>.
     * @param errorText the error text, if the AI communication was not successful. Can be <code>null</code>.
     * @param history the current conversation.
     */
    public AIResponse(@Nullable String responseText, @Nullable String errorText, @Nonnull List<ConversationStep> history)
    {
        // -1 marks the absence of an HTTP status code.
        this(responseText, errorText, history, -1);
    }

    /**
     * Instance constructor containing a HTTP status error code for Communicator implementations.
     *
     * <b>Either set <code>responseText</code> or <code>errorText</code>.</b>
     *
     * @param responseText the response text, if the AI communication was successful. Can be <code>null</code>.
     * @param errorText the error text, if the AI communication was not successful. Can be <code>null</code>.
     * @param history the current conversation.
     * @param lastHttpStatusCode the last HTTP status error code.
     */
    public AIResponse(@Nullable String responseText, @Nullable String errorText, @Nonnull List<ConversationStep> history, int lastHttpStatusCode)
    {
        this.responseText = responseText;
        this.errorText = errorText;
        this.lastHttpStatusErrorCode = lastHttpStatusCode;
        // The history list is stored as given, not copied.
        this.history = history;
        // At most one of the two texts may be non-null. Both null is accepted. The exception
        // leaves the constructor, so no mixed instance is ever returned.
        if (this.responseText != null && this.errorText != null)
        {
            throw new IllegalArgumentException("Only one can be non-null: responseText or errorText!");
        }
    }

    /**
     * @return the text that the communicator received from a request. Can be <code>null</code>
     */
    @Nullable
    public String getResponseText()
    {
        return responseText;
    }

    /**
     * @return the error text or <code>null</code> if there is no text.
     */
    @Nullable
    public String getErrorText()
    {
        return errorText;
    }

    /**
     * @return the error code if exists
     */
    public int getLastHttpStatusErrorCode()
    {
        return lastHttpStatusErrorCode;
    }

    /**
     * Set the status code.
     * It can be set after the instance creation.
     * @param httpCode usually an error code, defined by the calling implementation.
     */
    public void setLastHttpStatusErrorCode(int httpCode)
    {
        this.lastHttpStatusErrorCode = httpCode;
    }

    /**
     * @return the current history of the conversation.
     */
    @Nonnull
    public List<ConversationStep> getHistory()
    {
        return history;
    }
}
