package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Used with {@link AIRequest#setStreamHandler(Consumer)}
 *
 * @see MarkDownChunks#appendChunk(StreamChunk)
 */
@PublicApi
public class StreamChunk
{
    @Nonnull
    private final String text;
    @Nonnull
    private final GUID chunkingGroupGUID;

    /**
     * @param text of one chunk.
     * @param chunkingGroupGUID the GUID of the request which all chunks for the same request are grouped.
     */
    public StreamChunk(@Nonnull final String text, @Nonnull GUID chunkingGroupGUID)
    {
        // Stored without checks. All chunks of one request share the GUID, and MarkDownChunks
        // restarts its text when the GUID changes.
        this.text = text;
        this.chunkingGroupGUID = chunkingGroupGUID;
    }

    /**
     * @return the text of this chunk.
     */
    @Nonnull
    public String getText()
    {
        return text;
    }

    /**
     * @return a GUID which identifies the request chunks.
     */
    @Nonnull
    public GUID getChunkingGroupGUID()
    {
        return chunkingGroupGUID;
    }
}
