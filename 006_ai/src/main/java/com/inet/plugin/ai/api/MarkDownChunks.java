package com.inet.plugin.ai.api;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.lib.markdown.MarkDown2Html;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Used to "gather" text chunks from a {@link StreamChunk} consumer and uses the base <code>markdown2html-lib</code>
 * to create a full HTML block.
 *
 * Use it in the implementation to create the <code>streamHandler</code> like:
 * <pre>
 * MarkDownChunks chunks = new MarkDownChunks();
 * Consumer&lt;StreamChunk&gt;streamHandler = chunks::appendChunk;
 * </pre>
 * <p>
 * A chunk with a different chunking group GUID starts a new text.
 * </p>
 * @see #getHtml()
 */
@InternalApi
public class MarkDownChunks
{

    private final StringBuilder buffer = new StringBuilder();

    /**
     * One converter is shared by all instances. blankTarget(true) makes generated links open in a
     * new target.
     */
    public static final MarkDown2Html CONVERTER = new MarkDown2Html().blankTarget(true);
    private GUID chunkingGroupGUID;

    /**
     * Append the next text and builds the full text till now.
     *
     * @param chunk to be appended to the buffer.
     * @return the current builder to allow cascading
     */
    public MarkDownChunks appendChunk(@Nonnull StreamChunk chunk)
    {
        GUID newGuid = chunk.getChunkingGroupGUID();
        // A chunk from another group discards the buffered text, so only the latest group is
        // converted. The first chunk differs from the initial null GUID and resets an empty
        // buffer.
        if (!Objects.equals(newGuid, chunkingGroupGUID))
        {
            chunkingGroupGUID = newGuid;
            buffer.setLength(0);
        }
        buffer.append(chunk.getText());
        return this;
    }

    /**
     * Recreate the full HTML from added chunks till now.
     * HTML targets are set to be <code>target="_blank"</code>
     * and therefore an external window or other tab will be used and not the currently opened.
     * @return the current markdown from the chunks written.
     */
    public String getHtml()
    {
        // The whole buffer is converted on each call, so each result is the complete HTML so far,
        // not a delta.
        return CONVERTER.convert(buffer.toString());
    }
}
