package com.inet.plugin.ai.operative;

import java.time.Instant;

import javax.annotation.Nonnull;

/**
 * Mapping of one chat to the sidecar node and the Codex/bridge session id for resume.
 */
public final class SavedSession {

    /**
     * All fields are final, so a mapping never changes after creation. A new node or session id
     * needs a new SavedSession saved over the old one.
     */
    private final String chatId;
    private final String nodeId;
    private final String sessionId;
    private final Instant savedAt;

    /**
     * Creates a saved session mapping.
     *
     * @param chatId the chat id
     * @param nodeId the operative node id
     * @param sessionId the Codex/bridge session id used for {@code resumeSessionId}
     * @param savedAt when the mapping was saved
     */
    public SavedSession( @Nonnull String chatId, @Nonnull String nodeId, @Nonnull String sessionId,
            @Nonnull Instant savedAt )
    {
        // No null checks are made here; the @Nonnull annotations are the only guard.
        this.chatId = chatId;
        this.nodeId = nodeId;
        this.sessionId = sessionId;
        this.savedAt = savedAt;
    }

    /**
     * Returns the chat id.
     *
     * @return the chat id
     */
    public @Nonnull String getChatId( )
    {
        return chatId;
    }

    /**
     * Returns the operative node id.
     *
     * @return the node id
     */
    public @Nonnull String getNodeId( )
    {
        return nodeId;
    }

    /**
     * Returns the Codex/bridge session id (used for {@code resumeSessionId}).
     *
     * @return the session id
     */
    public @Nonnull String getSessionId( )
    {
        return sessionId;
    }
}
