package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;

/**
 * The handler for a AI response to be worked with.
 * <p>
 * This is passed to the corresponding {@link AIRequest} and run when there is an answer
 * from the {@link Communicator}.
 *
 */
@PublicApi
public interface ResponseHandler
{

    /**
     * Handler which receives an AI result as a {@link AIResponse response}.
     * See {@link AIResponse#getResponseText()} and {@link AIResponse#getErrorText()}
     * for further details.
     *
     * @param response existing response from a LLM, even with errors.
     */
    void handle(@Nonnull AIResponse response);
}
