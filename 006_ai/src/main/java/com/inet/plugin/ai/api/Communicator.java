package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The connection to the AI models manager.
 * <p>
 * There may be various implementations by the server part or through plugins.
 * If tools are involved and those tools perform actions
 * the developer must be aware of what actions the AI might do at runtime,
 * so that a developer can decide whether or not the action is safe to execute.
 * </p>
 *
 * @see AIProviderType
 * @see AIProviderManager#getDefaultCommunicator()
 * @see AIProviderManager#getCommunicator(String)
 */
@PublicApi
public interface Communicator
{

    /**
     * Uploads a resource to the AI.
     *
     * @param resourceStream the stream of the file to be uploaded.
     * @param name the name the file should have.
     * @param mimeType the known mimeType of the stream. Maybe needed to handle the request properly.
     * @return the response id as <code>String</code> to be used in the request via {@link AIRequest#setResourceIds(List)}
     * @throws IOException if there is an issue with the stream.
     */
    String uploadResource(@Nonnull InputStream resourceStream, @Nonnull String name, @Nonnull String mimeType) throws IOException;

    /**
     * Informs whether uploads are supported for this AI provider or not.
     *
     * @return <code>true</code> if uploads are supported and <code>false</code> if not
     */
    default boolean isUploadSupported()
    {
        // Providers report no upload support unless they override this. uploadResource has no
        // default body, so every implementation must still provide it even when it reports false
        // here.
        return false;
    }

    /**
     * Run a request, while a user is waiting for the response in the {@link ResponseHandler}.
     * <p>
     * If a conversation should be included, use the {@link #runRequest(String, String, ResponseHandler, List)} instead.
     * </p>
     *
     * @param category the name of the category, as written for the system-prompt.
     * @param userRequest the message of the user should say to the AI
     * @param responseHandler the response handler of the implementation, to be run when the response arrives.
     */
    public void runRequest(@Nonnull String category, @Nonnull String userRequest, @Nonnull ResponseHandler responseHandler);

    /**
     * Run a request including the past conversation as context, while a user is waiting
     * for the response in responseHandler.
     * <p>
     * If more options are needed use {@link #runRequest(AIRequest)}.
     *
     * @param category the category used in the message
     * @param userRequest the request choosen by the user in the chat
     * @param responseHandler the handler to be run for the response of the AI.
     * @param previousConversation the full history of the conversation.
     */
    public void runRequest(@Nonnull String category, @Nonnull String userRequest,
        @Nonnull ResponseHandler responseHandler, @Nonnull List<ConversationStep> previousConversation);

    /**
     * Run a request, while a user is waiting for the response in the {@link ResponseHandler}
     * of the {@link AIRequest}.
     *
     * @param request the request data
     */
    public void runRequest(@Nonnull AIRequest request);

}
