package com.inet.plugin.chatgpt.coworkbot;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Walks the reply chain upward two parents at a time, from bot answer to the user message it
 * answers. Each step records [question, answer].
 */
public class ConversationHistory {

    /**
     * Fetched on the first call and reused after that. Because it is package-visible, it can be
     * set before the first call.
     */
    static CoWorkManager workManager = null;

    /**
     * Collects the previous questions and answers of the GPT conversation the message belongs to.
     * @param channel ID of CoWork channel
     * @param message the message which is the current starting point
     * @return the history if available
     */
    public static List<List<String>> buildHistory(@Nonnull GUID channel, @Nullable CoWorkMessage message) {
        if (workManager == null) {
            workManager = CoWorkManager.getInstance();
        }

        List<List<String>> previousTalk = new ArrayList<>();

        // Test whether in this chat there was message sent before this message
        if (message == null || message.getParentId() == null) {
            // A message without a parent is no reply, so there is no history.
            return new ArrayList<>();
        }

        while (message != null /* Start with current message */) {
            GUID parentId = message.getParentId(); // parent of answer
            if (parentId == null) {
                return new ArrayList<>(); // End because the chain of messages is incomplete
            }
            CoWorkMessage answerToOriginOfRequest = workManager.getMessage(channel, parentId);
            if (answerToOriginOfRequest == null) {
                return new ArrayList<>(); // End because the chain of messages is incomplete
            }

            parentId = answerToOriginOfRequest.getParentId(); // parent of origin
            if (parentId == null) {
                return new ArrayList<>(); // End because the chain of messages is incomplete
            }
            CoWorkMessage originOfRequest = workManager.getMessage(channel, parentId);
            if (originOfRequest == null) {
                return new ArrayList<>(); // End because the chain of messages is incomplete
            }

            // Inserted at the front so the list ends up oldest first, which is the order
            // buildRequestBody sends. The chain A("/gpt ...") ← B ← C ← D ← E, starting at E,
            // gives [[A,B],[C,D]].
            previousTalk.add(0, new ArrayList<String>(){{ // save in new List to access easy
                add(originOfRequest.getText());
                add(answerToOriginOfRequest.getText());
            }});

            // The chain only counts if its root starts with "/gpt ".
            if(originOfRequest.getParentId() == null) {
                // End because first message in this conversation.
                if (originOfRequest.getText() != null && originOfRequest.getText().startsWith("/gpt ")) {
                    // End because first message with /gpt command in this conversation was found.
                    return previousTalk;
                } else {
                    return new ArrayList<>(); // End because first message without /gpt command in this conversation
                }
            }
            // The next round starts from the origin just recorded.
            message = workManager.getMessage(channel, parentId); // input for next ancestor iteration
        }
        return new ArrayList<>();
    }
}
