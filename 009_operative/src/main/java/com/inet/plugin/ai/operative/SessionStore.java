package com.inet.plugin.ai.operative;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persistence for operative chat sessions. Keeps {@code chatId -> node id -> Codex session id} so
 * follow-up turns resume on the same bridge.
 */
public interface SessionStore {

    /**
     * Returns the saved session for a chat, if any.
     *
     * @param chatId the chat id
     * @return the saved session or {@code null}
     */
    @Nullable
    SavedSession load( @Nonnull String chatId );

    /**
     * Saves or replaces a session for a chat.
     *
     * @param session the session to save
     */
    void save( @Nonnull SavedSession session );

    /**
     * Removes a chat's session mapping.
     *
     * @param chatId the chat id
     */
    void remove( @Nonnull String chatId );

    /**
     * Returns the process-wide default store.
     *
     * @return the default store
     */
    @Nonnull
    static SessionStore getDefault( )
    {
        // Every caller gets the same shared instance, so all chats in the process share one
        // session map.
        return SessionStoreHolder.instance();
    }

    /**
     * Holds the default store.
     */
    final class SessionStoreHolder {

        /**
         * Starts as an in-memory store with the one-hour TTL, so chat-to-session mappings do not
         * survive a restart. volatile makes the reference visible to all threads.
         */
        private static volatile SessionStore store = new MemorySessionStore();

        @Nonnull
        static SessionStore instance( )
        {
            return store;
        }
    }
}
