package com.inet.cowork.api.commands;

import com.inet.id.GUID;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Stand-in for the host's chat (cowork) extension that lists the commands offered in a channel.
 */
public interface CoWorkCommandProvider
{
    /**
     * @param channelId the channel the commands are offered in
     * @return the commands, or null for none
     */
    @Nullable
    List<CommandDescription> getCommands( GUID channelId );
}
