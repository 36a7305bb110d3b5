package com.inet.cowork.api;

import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;

/**
 * Stand-in for the host's chat (cowork) listener extension that is told about message changes.
 */
public interface CoWorkMessageListener
{
    void beforeMessageAdded( GUID channel, CoWorkMessage message );

    void messageAdded( GUID channel, CoWorkMessage message );

    void beforeMessageChanged( GUID channel, CoWorkMessage oldMessage, CoWorkMessage newMessage );

    void messageChanged( GUID channel, CoWorkMessage oldMessage, CoWorkMessage newMessage );

    void messageDeleted( GUID channel, CoWorkMessage message );
}
