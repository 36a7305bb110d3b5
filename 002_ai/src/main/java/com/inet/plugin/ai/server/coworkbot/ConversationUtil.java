package com.inet.plugin.ai.server.coworkbot;

import com.inet.config.ConfigValue;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtension;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.ContentSizeExceededStrategy;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.api.ConversationStepType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Util for GPTBot conversations between AIs and CoWork messages.
 */
public class ConversationUtil {

    /**
     * The manager is re-used and only fetched, when needed.
     */
    private static CoWorkManager cachedManager;

    /**
     * Tools are filtered per request against toolSettings, which uses the same key as
     * AiBotConfigStructure.toolsKey.
     */
    private static final DynamicExtension<AITool> toolExtensions = new DynamicExtension<>( AITool.class );
    private static final ConfigValue<Map<String, Boolean>> toolSettings = new ConfigValue<>( AiBotConfigStructure.toolsKey );

    /**
     * @return the manager either fetched from the CoWorkManager or from the cached entry.
     */
    static CoWorkManager getManager() {
        // Read into a local so that the null check and the return see the same value.
        CoWorkManager manager = cachedManager;
        if( manager == null ) {
            cachedManager = manager = CoWorkManager.getInstance();
        }
        return manager;
    }

    /**
     * Load the complete conversation up to the start of the thread, when the replier has a parent. There can be multiple AI models involved in the chat.<br>
     * The created history will be used as input to the ai. <br>
     * The list is ordered like this:
     * <ul>
     * <li> q1: user started with "/command"
     * <li> a1: response of the ai
     * <li> q2: the user can continue asking by the ai command or just plain text
     * </ul>
     *
     * @param channelGUID of the channel
     * @param replier     the message that replies to the incoming (last) message
     * @return the conversation or an empty list, if there is no conversation
     */
    public static List<ConversationStep> loadHistory( @Nonnull GUID channelGUID, @Nullable CoWorkMessage replier ) {
        CoWorkManager manager = getManager();

        List<ConversationStep> history = new ArrayList<>();

        // A message without a parent cannot continue a thread.
        if( replier == null || replier.getParentId() == null ) {
            return new ArrayList<>();
        }
        // Each pass steps from replyTo to its parent (the AI answer) and that message's parent
        // (the user question), then prepends the pair so the list ends oldest first. For the chain
        // q1←a1←q2←a2←q3, replier q3 yields [q1, a1, q2, a2].
        CoWorkMessage replyTo = replier;
        while( replyTo != null ) {
            GUID answerId = replyTo.getParentId();

            // Any broken link discards the whole history rather than returning part of it.
            if( answerId == null ) {
                return new ArrayList<>();
            }

            CoWorkMessage answer = manager.getMessage( channelGUID, answerId );

            if( answer == null ) {
                return new ArrayList<>();
            }

            GUID questionId = answer.getParentId();
            if( questionId == null ) {
                return new ArrayList<>();
            }

            CoWorkMessage question = manager.getMessage( channelGUID, questionId );
            if( question == null ) {
                return new ArrayList<>();
            }

            history.add( 0, new ConversationStep( answer.getText(), ConversationStepType.assistant ) );
            history.add( 0, new ConversationStep( question.getText(), ConversationStepType.user ) );

            if( question.getParentId() == null ) {
                // Only a root starting with "/ai " or "/aispecific " counts. Any other root yields
                // empty, which is how AiMessageListener ignores unrelated reply chains.
                if( question.getText() != null && (question.getText().startsWith( "/ai " ) || question.getText().startsWith( "/aispecific " ) ) ) {
                    return history;
                } else {
                    return new ArrayList<>();
                }
            } else {
                replyTo = manager.getMessage( channelGUID, questionId );
            }

        }

        return new ArrayList<>();
    }

    /**
     * Creates the request to the ai costumed for the conversation.
     *
     * @param text the message to send
     * @param conversation the previous messages in q1,a1,q2,a2 order
     * @param channelID ID of the channel to use as conversation
     * @param question ID of the cowork messages with the question
     * @param responseID ID of the cowork message responsible for the answer text
     * @return the request used as call parameter
     */
    public static @Nonnull AIRequest createRequest( @Nonnull String text, List<ConversationStep> conversation, @Nonnull GUID channelID, @Nonnull GUID question, @Nonnull GUID responseID ) {
        CoWorkManager manager = ConversationUtil.getManager();
        // Atomic because the target changes when the stream opens a new chunking group; the final
        // callback and stream updates both write to the current target.
        AtomicReference<GUID> messageToUpdate = new AtomicReference<>( responseID );
        // A tool missing from the settings map counts as enabled; the key format matches
        // AiBotConfigStructure.
        List<AITool> enabledTools = toolExtensions.get().stream().filter( tool -> toolSettings.get().getOrDefault( tool.getClass().getName() + "." + tool.getName(),
                                                                                                                   Boolean.TRUE ) ).collect( Collectors.toList() );
        StringBuffer buffer = new StringBuffer();
        AtomicBoolean finished = new AtomicBoolean();
        AIRequest gptrequest = new AIRequest( "cowork", text, aiResponse -> {
            synchronized( buffer ) {
            // Stream updates that run later must not overwrite the final text.
            finished.set( true );
            if( aiResponse.getErrorText() != null ) {
                // An error replaces the current target message's text.
                manager.updateMessage( channelID, messageToUpdate.get(), aiResponse.getErrorText() );
            } else {
                String answer = aiResponse.getResponseText();
                CoWorkMessage message = manager.getMessage( channelID, messageToUpdate.get() );
                if( message != null ) {
                    // Rebuilt with every field except the text copied from the stored message.
                    manager.updateMessage( channelID,
                                           new CoWorkMessage( message.getId(),
                                                              message.getUserId(),
                                                              message.getParentId(),
                                                              answer,
                                                              message.getCreated(),
                                                              message.getCreated(),
                                                              message.getAttachmentsIds(),
                                                              message.getReactions() ) );
                }
            }
            }

        }, conversation, enabledTools );
        gptrequest.setLimitedToProvidedTools( true );
        gptrequest.setStreaming( true );
        gptrequest.setMaximumToolCalls( 20 );
        gptrequest.setContentSizeExceededStrategy( ContentSizeExceededStrategy.TRUNCATE_FROM_CENTER );

        AtomicReference<GUID> aiMessageId = new AtomicReference<>();
        AtomicLong lastTime = new AtomicLong();
        // Replaces the whole message text with the buffer instead of appending, and records the
        // time used for throttling.
        Runnable update = () -> {
            String oldAnswer = buffer.toString();
            CoWorkMessage message = manager.getMessage( channelID, messageToUpdate.get() );
            if( message != null ) {
                manager.updateMessage( channelID,
                                       new CoWorkMessage( message.getId(),
                                                          message.getUserId(),
                                                          message.getParentId(),
                                                          oldAnswer,
                                                          message.getCreated(),
                                                          message.getCreated(),
                                                          message.getAttachmentsIds(),
                                                          message.getReactions() ) );
                lastTime.set( System.currentTimeMillis() );
            }
        };
        gptrequest.setStreamHandler( aiChunk -> {
            // The first chunk fixes the current group.
            if( aiMessageId.get() == null ) {
                aiMessageId.set( aiChunk.getChunkingGroupGUID() );
            }
            // Same group: the text is appended without the lock; StringBuffer methods synchronize
            // on the buffer themselves.
            if( aiMessageId.get().equals( aiChunk.getChunkingGroupGUID() ) ) {
                buffer.append( aiChunk.getText() );
            } else {
                // New group: the previous text is flushed into the current message, then a new
                // reply to the question is started and becomes the update target. It shows
                // "thinking" only if the chunk text was empty.
                aiMessageId.set( aiChunk.getChunkingGroupGUID() );
                synchronized( buffer ) {
                    if( buffer.length() > 0 ) {
                        update.run();
                        buffer.setLength( 0 );
                    }
                    buffer.append( aiChunk.getText() );
                    CoWorkMessage aiMessage = manager.addMessage( null,
                                                                  channelID,
                                                                  null,
                                                                  question,
                                                                  buffer.length() == 0 ? AIServerPlugin.MSG.getMsg( "thinking" ) : buffer.toString(),
                                                                  null );
                    messageToUpdate.set( aiMessage.getId() );
                }
            }
            // Updates are throttled to about every 100 ms. lastTime is set only once an update has
            // run, so chunks arriving before that can each start another update thread.
            if( System.currentTimeMillis() - lastTime.get() > 100 ) {
                // The update runs off the stream thread, under the buffer lock, so it cannot
                // interleave with a group switch.
                Thread.startVirtualThread( () -> {
                    synchronized( buffer ) {
                        if( !finished.get() ) {
                            update.run();
                        }
                    }
                } );
            }
        } );
        return gptrequest;
    }
}
