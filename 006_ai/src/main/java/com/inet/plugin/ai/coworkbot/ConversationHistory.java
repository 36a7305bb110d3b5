/*
 * Rebuilds the earlier turns of a bot conversation by following parent ids back from a message to
 * the command that opened it. The CoWorkManager is fetched on the first call and kept in a static
 * field for later calls.
 */
package com.inet.plugin.ai.coworkbot;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.api.ConversationStepType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ConversationHistory {

    private static CoWorkManager manager;


    /**
     * Steps back two messages per round, the assistant answer and the user message it replied to,
     * and prepends both so the list runs oldest first. The starting message itself is not
     * included. A missing parent or message, or a root that does not begin with "/ai " or
     * "/aispecific ", yields an empty list. Example: "/ai hi", then an answer, then a reply gives
     * [user "/ai hi", assistant answer].
     */
    public static List<ConversationStep> getConversationHistory(@Nonnull GUID channelId, @Nullable CoWorkMessage message) {
        if(manager == null){
            manager  = CoWorkManager.getInstance();
        }
        List<ConversationStep> conversationHistory = new ArrayList<>();
        if (message != null && message.getParentId() != null) {
            while (message != null) {
                GUID assistantMessageId = message.getParentId();
                if (assistantMessageId == null) {
                    return new ArrayList<>();
                }
                CoWorkMessage assistantMessage = manager.getMessage(channelId, assistantMessageId);
                if (assistantMessage == null) {
                    return new ArrayList<>();
                }
                GUID userMessageId = assistantMessage.getParentId();
                if (userMessageId == null) {
                    return new ArrayList<>();
                }
                CoWorkMessage userMessage = manager.getMessage(channelId, userMessageId);
                if (userMessage == null) {
                    return new ArrayList<>();
                }
                conversationHistory.add(0, new ConversationStep(assistantMessage.getText(), ConversationStepType.assistant));
                conversationHistory.add(0, new ConversationStep(userMessage.getText(), ConversationStepType.user));
                if (userMessage.getParentId() != null) {
                    message = manager.getMessage(channelId, userMessageId);
                    continue;
                }
                // the conversation must have been started by an AI command
                if( userMessage.getText() != null && (userMessage.getText().startsWith("/ai ") || userMessage.getText().startsWith("/aispecific ")) ) {
                    return conversationHistory;
                }
                return new ArrayList<>();
            }
        }
        return new ArrayList<>();
    }
}
