package com.inet.plugin.chatgpt.communicator;

import javax.annotation.Nonnull;

/**
 * Callback for CompletionClient. It runs on a pool thread, not on the asking thread.
 */
public interface ReplyHandler {

    /**
     * Handles the {@link ChatReply} object.
     * @param reply the object
     */
    public void handle(@Nonnull ChatReply reply);
}
