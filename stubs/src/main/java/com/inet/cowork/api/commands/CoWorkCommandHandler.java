package com.inet.cowork.api.commands;

import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stand-in for the host's chat (cowork) command handler extension: the chat offers each command
 * message to the registered handlers until one handles it.
 */
public interface CoWorkCommandHandler
{
    /**
     * @param channelId the channel of the command message
     * @param messageId the id of the command message
     * @param userId the user who posted the command
     * @param command the command line without the leading slash, e.g. "translate de Hallo"
     * @return true if this handler handled the command
     */
    boolean handleCommandMessage( @Nonnull GUID channelId, @Nonnull GUID messageId, @Nullable GUID userId, @Nonnull String command );
}
