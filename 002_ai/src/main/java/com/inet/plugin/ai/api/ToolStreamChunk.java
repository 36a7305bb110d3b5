package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Represents the next chunk of the tool stream.
 *
 */
@PublicApi
public class ToolStreamChunk {
    @Nonnull
    private final String toolName;
    @Nonnull
    private final String text;
    @Nonnull
    private final GUID guid;

    /**
     * Creates a new ToolStreamChunk with the given tool name, text and GUID.
     * @param toolName the name of the tool
     * @param text the text of the chunk
     * @param guid the GUID of tool execution
     */
    public ToolStreamChunk(@Nonnull String toolName, @Nonnull String text, @Nonnull GUID guid) {
        this.toolName = toolName;
        this.text = text;
        this.guid = guid;
    }

    /**
     * Returns the name of the tool.
     * @return the name of the tool
     */
    public @Nonnull String getToolName() {
        return toolName;
    }

    /**
     * Returns the text of the chunk.
     * @return the text of the chunk
     */
    public @Nonnull String getText() {
        return text;
    }

    /**
     * Returns the GUID of the tool.
     * @return the GUID of tool
     */
    public @Nonnull GUID getGUID() {
        return guid;
    }
}
