package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Used with {@link AIRequest#setToolStreamHandler(Consumer)}.
 * <br>
 * The handler will receive the text chunks.
 * The tool call name can be used to identify the handling tool.
 */
@PublicApi
public class ToolStreamChunk
{
    @Nonnull
    private final String toolName;
    @Nonnull
    private final String text;
    @Nonnull
    private final GUID guid;

    /**
     * The constructor for a chunk of text for a tool-call.
     * @param toolName the name of the tool to be run.
     * @param text the text of the chunk
     * @param guid the GUID of the request tool call text
     */
    public ToolStreamChunk(@Nonnull String toolName, @Nonnull String text, @Nonnull GUID guid)
    {
        // Chunks belong together by guid, not by toolName. A handler joins the text of chunks with
        // equal GUIDs into the text of one tool call.
        this.toolName = toolName;
        this.text = text;
        this.guid = guid;
    }

    /**
     * @return the name of the tool which executes next
     */
    @Nonnull
    public String getToolName()
    {
        return toolName;
    }

    /**
     * @return the text that is fed
     */
    @Nonnull
    public String getText()
    {
        return text;
    }

    /**
     * @return the GUID of this chunk
     */
    @Nonnull
    public GUID getGUID()
    {
        return guid;
    }
}
