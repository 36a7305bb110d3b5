package com.inet.cowork.api;

import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.api.commands.CommandDescription;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.http.upload.AttachmentDescription;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stand-in for the host's chat (cowork) manager. Channels and their messages are held in memory.
 * Every new message reaches the registered {@link CoWorkMessageListener}s; a message whose text
 * starts with "/" is a command and is then offered, without the slash, to each registered
 * {@link CoWorkCommandHandler} until one handles it. Changes reach the listeners as well.
 */
public class CoWorkManager
{
    private static final CoWorkManager INSTANCE = new CoWorkManager();

    private final Map<GUID, String> channelNames = new LinkedHashMap<>();

    private final Map<GUID, Map<GUID, CoWorkMessage>> channels = new LinkedHashMap<>();

    private final Map<GUID, AttachmentDescription> attachmentNames = new LinkedHashMap<>();

    private final Map<GUID, byte[]> attachmentData = new LinkedHashMap<>();

    /**
     * Host part: stores an attachment, to be given with a new message.
     * @param name the file name
     * @param data the content
     * @return the id of the attachment
     */
    public synchronized GUID addAttachment( @Nonnull String name, @Nonnull byte[] data )
    {
        GUID id = GUID.generateNew();
        attachmentNames.put( id, new AttachmentDescription( name, System.currentTimeMillis(), null ) );
        attachmentData.put( id, data );
        return id;
    }

    /**
     * @param channelId the channel of the message
     * @param attachmentId the attachment
     * @return the description of the attachment, null if unknown
     */
    public synchronized AttachmentDescription getAttachmentMetaData( @Nonnull GUID channelId, @Nonnull GUID attachmentId )
    {
        return attachmentNames.get( attachmentId );
    }

    /**
     * @param channelId the channel of the message
     * @param attachmentId the attachment
     * @param thumbnail true for a preview image
     * @return the content of the attachment, null if unknown
     */
    public synchronized InputStream getAttachmentStream( @Nonnull GUID channelId, @Nonnull GUID attachmentId, boolean thumbnail )
    {
        byte[] data = attachmentData.get( attachmentId );
        return data == null ? null : new ByteArrayInputStream( data );
    }

    /**
     * @return the one chat of the host
     */
    public static CoWorkManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Creates an empty channel.
     * @param name the display name
     * @return the id of the new channel
     */
    public synchronized GUID createChannel( @Nonnull String name )
    {
        GUID id = GUID.generateNew();
        channelNames.put( id, name );
        channels.put( id, new LinkedHashMap<>() );
        return id;
    }

    /**
     * @param channelId the channel
     * @return the messages of the channel in the order they were added
     */
    public synchronized List<CoWorkMessage> getMessages( @Nonnull GUID channelId )
    {
        return new ArrayList<>( channel( channelId ).values() );
    }

    /**
     * @param channelId the channel
     * @param messageId the message
     * @return the message, or null if the channel holds no message with this id
     */
    @Nullable
    public synchronized CoWorkMessage getMessage( @Nonnull GUID channelId, @Nonnull GUID messageId )
    {
        return channel( channelId ).get( messageId );
    }

    /**
     * Adds a message to a channel, tells the listeners and, for a command, offers it to the command
     * handlers.
     * @param userId the author, null for a bot
     * @param channelId the channel
     * @param toUserId the addressed user, if any
     * @param parentId the message this one replies to, or null
     * @param text the text
     * @param attachmentsIds the ids of the attachments, or null
     * @return the stored message
     */
    public CoWorkMessage addMessage( @Nullable GUID userId, @Nonnull GUID channelId, @Nullable GUID toUserId, @Nullable GUID parentId, @Nonnull String text,
                                     @Nullable List<GUID> attachmentsIds )
    {
        long now = System.currentTimeMillis();
        CoWorkMessage message = new CoWorkMessage( GUID.generateNew(), userId, parentId, text, now, now, attachmentsIds == null ? new ArrayList<>() : attachmentsIds,
                                                   new LinkedHashMap<>() );
        List<CoWorkMessageListener> listeners = ServerPluginManager.getInstance().get( CoWorkMessageListener.class );
        listeners.forEach( listener -> listener.beforeMessageAdded( channelId, message ) );
        synchronized( this )
        {
            channel( channelId ).put( message.getId(), message );
        }
        listeners.forEach( listener -> listener.messageAdded( channelId, message ) );
        if( text.startsWith( "/" ) )
        {
            for( CoWorkCommandHandler handler : ServerPluginManager.getInstance().get( CoWorkCommandHandler.class ) )
            {
                if( handler.handleCommandMessage( channelId, message.getId(), userId, text.substring( 1 ) ) )
                {
                    break;
                }
            }
        }
        return message;
    }

    /**
     * Replaces the text of a message.
     * @param channelId the channel
     * @param messageId the message
     * @param text the new text
     */
    public void updateMessage( @Nonnull GUID channelId, @Nonnull GUID messageId, String text )
    {
        CoWorkMessage old = getMessage( channelId, messageId );
        if( old == null )
        {
            throw new IllegalArgumentException( "No message " + messageId + " in channel " + channelId );
        }
        updateMessage( channelId, new CoWorkMessage( old.getId(), old.getUserId(), old.getParentId(), text, old.getCreated(), System.currentTimeMillis(),
                                                     old.getAttachmentsIds(), old.getReactions() ) );
    }

    /**
     * Replaces a stored message by one with the same id.
     * @param channelId the channel
     * @param message the changed message
     */
    public void updateMessage( @Nonnull GUID channelId, @Nonnull CoWorkMessage message )
    {
        CoWorkMessage old = getMessage( channelId, message.getId() );
        if( old == null )
        {
            throw new IllegalArgumentException( "No message " + message.getId() + " in channel " + channelId );
        }
        List<CoWorkMessageListener> listeners = ServerPluginManager.getInstance().get( CoWorkMessageListener.class );
        listeners.forEach( listener -> listener.beforeMessageChanged( channelId, old, message ) );
        synchronized( this )
        {
            channel( channelId ).put( message.getId(), message );
        }
        listeners.forEach( listener -> listener.messageChanged( channelId, old, message ) );
    }

    /**
     * @param channelId the channel
     * @return the commands all registered providers offer in the channel
     */
    public List<CommandDescription> getCommands( @Nonnull GUID channelId )
    {
        List<CommandDescription> commands = new ArrayList<>();
        for( CoWorkCommandProvider provider : ServerPluginManager.getInstance().get( CoWorkCommandProvider.class ) )
        {
            List<CommandDescription> list = provider.getCommands( channelId );
            if( list != null )
            {
                commands.addAll( list );
            }
        }
        return commands;
    }

    private Map<GUID, CoWorkMessage> channel( GUID channelId )
    {
        Map<GUID, CoWorkMessage> channel = channels.get( channelId );
        if( channel == null )
        {
            throw new IllegalArgumentException( "No channel " + channelId );
        }
        return channel;
    }
}
