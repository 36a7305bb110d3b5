package com.inet.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host server (not part of the plug-ins): a map held in memory whose entries expire a fixed time after
 * they were stored (or, if asked for, last read).
 * @param <K> the key type
 * @param <V> the value type
 */
public class MemoryStoreMap<K, V> {

    private record Entry<V>( V value, long expires ) {
    }

    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

    private final long ttlMillis;

    private final boolean renewOnRead;

    /**
     * @param ttlSeconds how long an entry lives
     * @param renewOnRead whether a read starts the entry's time again
     */
    public MemoryStoreMap( int ttlSeconds, boolean renewOnRead ) {
        this.ttlMillis = ttlSeconds * 1000L;
        this.renewOnRead = renewOnRead;
    }

    /** @return the value, or null if there is none or it expired */
    public V get( K key ) {
        Entry<V> entry = entries.get( key );
        if( entry == null ) {
            return null;
        }
        if( entry.expires() < System.currentTimeMillis() ) {
            entries.remove( key, entry );
            return null;
        }
        if( renewOnRead ) {
            entries.replace( key, entry, new Entry<>( entry.value(), System.currentTimeMillis() + ttlMillis ) );
        }
        return entry.value();
    }

    public void put( K key, V value ) {
        entries.put( key, new Entry<>( value, System.currentTimeMillis() + ttlMillis ) );
    }

    public void remove( K key ) {
        entries.remove( key );
    }
}
