package com.inet.plugin.ai.operative;

import com.inet.cache.MemoryStoreMap;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * In-memory {@link SessionStore} backed by a TTL {@link MemoryStoreMap}. Lost on restart.
 */
public final class MemorySessionStore implements SessionStore {

    private final MemoryStoreMap<String, SavedSession> entries;

    /**
     * Creates a store with a one-hour session TTL.
     */
    public MemorySessionStore()
    {
        // 3600 seconds is one hour.
        this( 3600 );
    }

    /**
     * Creates a store with the given session TTL.
     *
     * @param ttlSeconds the TTL in seconds
     */
    public MemorySessionStore( int ttlSeconds )
    {
        // Zero or negative TTLs are rejected before the map is built.
        if( ttlSeconds <= 0 ) {
            throw new IllegalArgumentException( "ttlSeconds must be > 0 (got " + ttlSeconds + ")" );
        }
        this.entries = new MemoryStoreMap<>( ttlSeconds, true );
    }

    @Override
    public @Nullable SavedSession load( @Nonnull String chatId )
    {
        return entries.get( Objects.requireNonNull( chatId ) );
    }

    @Override
    public void save( @Nonnull SavedSession session )
    {
        // Keyed by chat id, so saving again for the same chat replaces the earlier node and
        // session mapping.
        entries.put( session.getChatId(), session );
    }

    @Override
    public void remove( @Nonnull String chatId )
    {
        // Removing a chat with no entry is allowed; the next load then returns null.
        entries.remove( Objects.requireNonNull( chatId ) );
    }
}
