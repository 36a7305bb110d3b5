package com.inet.plugin.ai.api;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.lib.markdown.MarkDown2Html;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Builder for markdown chunks that can be used to create markdown content.
 *
 */
@InternalApi
public class MarkDownChunks {

    private final StringBuilder buffer = new StringBuilder();

    public static final MarkDown2Html CONVERTER = new MarkDown2Html().blankTarget(true);

    private GUID chunkingGroup;

    /**
     * Adds a chunk to the markdown chunks. If the chunking group is different, the old content is cleared.
     *
     * @param chunk the chunk to add
     * @return this instance
     */
    public MarkDownChunks appendChunk(@Nonnull StreamChunk chunk) {
        var group = chunk.getChunkingGroupGUID();
        if (!Objects.equals(group, chunkingGroup)) {
            chunkingGroup = group;
            buffer.setLength(0); // old content is out-dated
        }
        buffer.append(chunk.getText());
        return this;
    }

    /**
     * Renders the markdown chunks as HTML.
     * 
     * @return html
     */
    public String getHtml() {
        return CONVERTER.convert(buffer.toString());
    }
}
