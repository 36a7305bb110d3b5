package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Represents the next chunk of the stream.
 *
 */
@PublicApi
public class StreamChunk {

    @Nonnull
    private final String text;

    @Nonnull
    private final GUID chunkingGroupGUID;

    /**
     * Creates a new StreamChunk with the given text and chunkingGroupGUID.
     * @param text the text of the chunk
     * @param chunkingGroupGUID the GUID of the chunking group
     */
    public StreamChunk(@Nonnull String text, @Nonnull GUID chunkingGroupGUID) {
        this.text = text;
        this.chunkingGroupGUID = chunkingGroupGUID;
    }

    /**
     * Returns the text of the chunk.
     * @return the text of the chunk
     */
    public @Nonnull String getText() {
        return text;
    }

    /**
     * Returns the GUID of the chunking group.
     * @return the GUID of the chunking group
     */
    public @Nonnull GUID getChunkingGroupGUID() {
        return chunkingGroupGUID;
    }
}
