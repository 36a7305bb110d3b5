package com.inet.cowork.api.model;

import com.inet.id.GUID;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's chat (cowork) message: an immutable value with the id of the message it
 * replies to.
 */
public class CoWorkMessage
{
    private final GUID id;

    private final GUID userId;

    private final GUID parentId;

    private final String text;

    private final long created;

    private final long modified;

    private final List<GUID> attachmentsIds;

    private final Map<String, List<GUID>> reactions;

    /**
     * @param id the message id
     * @param userId the author, null for a message of the system or a bot
     * @param parentId the message this one replies to, or null
     * @param text the text
     * @param created creation time in milliseconds
     * @param modified time of the last change in milliseconds
     * @param attachmentsIds the ids of the attachments
     * @param reactions the reactions, by reaction the users who gave it
     */
    public CoWorkMessage( GUID id, GUID userId, GUID parentId, String text, long created, long modified, List<GUID> attachmentsIds, Map<String, List<GUID>> reactions )
    {
        this.id = id;
        this.userId = userId;
        this.parentId = parentId;
        this.text = text;
        this.created = created;
        this.modified = modified;
        this.attachmentsIds = attachmentsIds;
        this.reactions = reactions;
    }

    public GUID getId()
    {
        return id;
    }

    public GUID getUserId()
    {
        return userId;
    }

    public GUID getParentId()
    {
        return parentId;
    }

    public String getText()
    {
        return text;
    }

    public long getCreated()
    {
        return created;
    }

    public List<GUID> getAttachmentsIds()
    {
        return attachmentsIds;
    }

    public Map<String, List<GUID>> getReactions()
    {
        return reactions;
    }

    @Override
    public String toString()
    {
        return id + ( parentId == null ? "" : " (reply to " + parentId + ")" ) + ": " + text;
    }
}
