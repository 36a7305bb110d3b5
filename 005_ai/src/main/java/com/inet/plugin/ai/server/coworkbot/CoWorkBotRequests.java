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
 * Helps building AI requests for CoWorkBot
 */
public class CoWorkBotRequests {

    /**
     * Cached on first use by getWorkManager.
     */
    private static CoWorkManager workManager;

    /**
     * Cowork AI Tools
     */
    private static final DynamicExtension<AITool> toolExtensions = new DynamicExtension<>(AITool.class);

    /**
     * Whether tools are enabled for CoWorkBot. Map className -> Boolean
     */
    private static final ConfigValue<Map<String, Boolean>> toolEnabledConfig = new ConfigValue<>(CoWorkBotStructureProvider.toolsEnabledKey);

    static CoWorkManager getWorkManager() {
        // The field is read once into a local, and the returned value is the one that was checked
        // or just fetched.
        CoWorkManager manager = workManager;
        if (manager == null) {
            workManager = manager = CoWorkManager.getInstance();
        }
        return manager;
    }

    /**
     * Build the conversation history of {@link ConversationStep} elements to pass to the AI provider
     *
     * @param botId the user id of the bot
     * @param botMessage the current bot message in a chat with a user
     * @return the conversation of steps
     */
    public static List<ConversationStep> buildConversationHistory(@Nonnull GUID botId, @Nullable CoWorkMessage botMessage) {
        CoWorkManager workManager = getWorkManager();
        // Result list
        List<ConversationStep> conversationHistory = new ArrayList<>();
        // A bot message without a parent starts the chat, so there is no history.
        if (botMessage == null || botMessage.getParentId() == null) { // Return empty list if the current bot message is in first place
            return conversationHistory;
        }

        // Build  the history as a tree
        CoWorkMessage item = botMessage;
        // Each pass climbs two messages. For a chain B0 ← M1 ← M2 ← M3 ← M4, where B0 is the
        // current message, the result is M4 (user), M3 (assistant), M2 (user), M1 (assistant). B0
        // itself is not included.
        while (item != null) {
            GUID parentId = item.getParentId();
            if (parentId == null) { // Return empty list if any message doesn't have a parent
                return new ArrayList<>();
            }

            CoWorkMessage humanMessage = workManager.getMessage(botId, parentId);
            if (humanMessage == null) { // Return empty list if a parent message does not exist
                return new ArrayList<>();
            }

            parentId = humanMessage.getParentId();
            if (parentId == null) { // Return empty list if a parent message doesn't have a parent
                return new ArrayList<>();
            }

            CoWorkMessage preBotMessage = workManager.getMessage(botId, parentId);
            if (preBotMessage == null) { // Return empty list if a parent message does not exist
                return new ArrayList<>();
            }

            // Inserting at index 0 keeps the list oldest first. The user step ends up before its
            // assistant step.
            conversationHistory.add(0, new ConversationStep(humanMessage.getText(), ConversationStepType.assistant));
            conversationHistory.add(0, new ConversationStep(preBotMessage.getText(), ConversationStepType.user));

            // History is kept only when the chain's root text is a slash command; any other root,
            // or a broken chain, yields no history.
            if (preBotMessage.getParentId() == null) {
                if (isSlashCommandMessage(preBotMessage.getText())) {
                    return conversationHistory; // return already if the current chat consists of the slash command conversation "/<command>" ...
                }
                return new ArrayList<>();
            }

            item = workManager.getMessage(botId, parentId);
        }
        return new ArrayList<>();
    }

    /**
     * Check if a message text is a CoWorkBot slash command.
     * Text starts with "/" followed by a command that can be parsed.
     *
     * @param text the message text
     * @return true if the text is a slash command
     */
    static boolean isSlashCommandMessage(@Nullable String text) {
        if (text == null || !text.startsWith("/")) {
            return false;
        }
        // "/ foo" and "/foo" both parse "foo"; the message counts only if BotCommand.parse accepts
        // it.
        String body = text.substring(1).trim();
        return BotCommand.parse(body) != null;
    }

    /**
     * Create an AI request object from a users message for a chat with the Bot
     *
     * @param userMessage the users message
     * @param conversationSteps the conversation of steps for the request context
     * @param botId the user id of the bot
     * @param messageId the id passed on to newly added bot messages and the tool event handler
     * @param botMessageId the id of the current bot message in a chat with the user
     *
     * @return the AI request object
     */
    public static @Nonnull AIRequest createChatRequest(@Nonnull String userMessage, List<ConversationStep> conversationSteps,
                                                       @Nonnull GUID botId, @Nonnull GUID messageId, @Nonnull GUID botMessageId) {
        CoWorkManager workManager = getWorkManager();
        // Holds the id of the message being written. Both the stream handler and the tool event
        // sink can move it to a newly added message.
        AtomicReference<GUID> messageIdRef = new AtomicReference<>(botMessageId);
        AtomicBoolean appendResponse = new AtomicBoolean(false);
        AtomicBoolean preventDuplicateAppend = new AtomicBoolean(false);

        // Get enabled tools for this Bot
        List<AITool> tools = toolExtensions.get().stream().filter(tool -> toolEnabledConfig.get().getOrDefault(tool.getClass().getName() + '.' + tool.getName(), Boolean.TRUE)).collect(Collectors.toList());
        StringBuffer messageText = new StringBuffer();
        AtomicBoolean finished = new AtomicBoolean();
        // Create the AI request object
        AIRequest request = new AIRequest("cowork", userMessage, response -> { // Responses to the user dialog are delivered in this handler
            synchronized (messageText) {
            // Stream flushes that run later must not overwrite the final text.
            finished.set(true);
            GUID currentMessageID = messageIdRef.get();
            // An error replaces the message text and is never merged.
            if (response.getErrorText() != null) { // Put errors directly in the resulting message
                    workManager.updateMessage(botId, currentMessageID, response.getErrorText());
                return;
            }
            String responseText = response.getResponseText();
            if (responseText == null) { // Just in case, we got a null text in the response from AI provider
                responseText = "";
            }

            // update the message if it exists
            CoWorkMessage message = workManager.getMessage(botId, currentMessageID);
            // If the target message no longer exists, the response is dropped.
            if (message == null) {
                return;
            }

            String existingText = message.getText() == null ? "" : message.getText();
            String updatedText = mergeResponseText(existingText, responseText, appendResponse.get(), preventDuplicateAppend.get());
            if (updatedText == null) {
                // Response duplicates already rendered content; keep current message as-is.
                return;
            }

            workManager.updateMessage(botId,
                    new CoWorkMessage(message.getId(), message.getUserId(), message.getParentId(), updatedText, message.getCreated(), message.getCreated(),
                            message.getAttachmentsIds(), message.getReactions()));
            }
        }, conversationSteps, tools);

        request.setLimitedToProvidedTools(true);
        // Enable streaming
        request.setStreaming(true);
        // Limit tool call chains
        request.setMaximumToolCalls(20);
        request.setContentSizeExceededStrategy(ContentSizeExceededStrategy.TRUNCATE_FROM_CENTER);
        // The sink shares the id reference and both flags, which change how the stream and final
        // response are written.
        request.setToolEventHandler(new CoWorkToolEventSink(workManager, botId, messageId, messageIdRef, appendResponse, preventDuplicateAppend, true));

        // Define how streaming is handled
        AtomicReference<GUID> lastChunkId = new AtomicReference<>();
        AtomicLong lastFlush = new AtomicLong();
        Runnable flushText = () -> {
            String text = messageText.toString();
            CoWorkMessage cMessage = workManager.getMessage(botId, messageIdRef.get());
            if (cMessage != null) {
                workManager.updateMessage(botId,
                        new CoWorkMessage(cMessage.getId(), cMessage.getUserId(), cMessage.getParentId(), text, cMessage.getCreated(), cMessage.getCreated(),
                                cMessage.getAttachmentsIds(), cMessage.getReactions()));
                lastFlush.set(System.currentTimeMillis());
            }
        };
        request.setStreamHandler(streamedChunk -> { // Streaming chunk results may be delivered in this handler
            // Once the sink has set appendResponse, streamed chunks are ignored; the final
            // response is merged by mergeResponseText instead.
            if (appendResponse.get()) {
                return;
            }
            if (lastChunkId.get() == null) {
                lastChunkId.set(streamedChunk.getChunkingGroupGUID());
            }
            if (lastChunkId.get().equals(streamedChunk.getChunkingGroupGUID())) {
                // Same group as before => add to message text
                messageText.append(streamedChunk.getText());
            } else {
                // New chunked group => save previous accumulated text (if any) and create a new message for the new group
                lastChunkId.set(streamedChunk.getChunkingGroupGUID());
                // The previous group is flushed into its own message before messageIdRef moves to
                // the new one, so no text lands in the wrong message.
                synchronized (messageText) {
                    if (messageText.length() > 0) {
                        flushText.run();
                        messageText.setLength(0);
                    }
                    messageText.append(streamedChunk.getText());
                    messageIdRef.set(workManager.addMessage(null,
                            botId, 
                            null,
                            messageId, 
                            messageText.length() == 0 ? AIServerPlugin.MSG.getMsg("thinking") : messageText.toString(),  // Some placeholder text is passed in case there's no chunk for the message
                            null).getId());
                }
            }
            // lastFlush starts at 0, so the first chunk triggers a flush. After that a flush
            // starts only when more than 100 ms have passed since the last successful one. It runs
            // on a virtual thread so chunk delivery is not held up by message updates.
            if (System.currentTimeMillis() - lastFlush.get() > 100) {
                Thread.startVirtualThread(() -> {
                    synchronized (messageText) {
                        if (!finished.get()) {
                            flushText.run();
                        }
                    }
                });
            }
        });
        return request;
    }

    /**
     * Build the final response text that will be stored in a bot message.
     * <p>
     * If content is already rendered and the response is appendable, the result can be:
     * null (skip update), incoming text, or existing + separator + incoming.
     *
     * @param existingText current rendered message text
     * @param incomingText new response text from AI request
     * @param appendResponse true if response is appendable to existing rendered content
     * @param preventDuplicateAppend if true, skip appending duplicate content
     * @return merged text to persist, or null to skip update
     */
    static @Nullable String mergeResponseText(@Nonnull String existingText, @Nonnull String incomingText,
                                              boolean appendResponse, boolean preventDuplicateAppend) {
        // Without appending, or when nothing is rendered yet, the incoming text replaces the
        // message.
        if (!appendResponse || existingText.isEmpty()) {
            return incomingText;
        }
        if (preventDuplicateAppend) {
            return null;
        }
        String normalizedIncoming = incomingText.trim();
        // Blank responses, or those whose trimmed text already appears in the message, cause no
        // update.
        if (normalizedIncoming.isEmpty() || existingText.contains(normalizedIncoming)) {
            return null;
        }
        // Existing "A" or "A\n" with incoming "B" both give "A\n\n---\n\nB": a blank line, a rule,
        // then the untrimmed incoming text.
        return existingText + (existingText.endsWith("\n") ? "\n---\n\n" : "\n\n---\n\n") + incomingText;
    }
}
