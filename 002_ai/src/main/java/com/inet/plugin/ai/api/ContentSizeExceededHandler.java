package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Handler to handle content that exceeds the maximum allowed size.
 *
 */
@PublicApi
public class ContentSizeExceededHandler {
    /**
     * Returns the conversation to use for the provider based on the maximum allowed content size
     * and the strategy to use when the content size is exceeded.
     * 
     * @param aiRequest the AI request
     * @param maxContentSize the maximum allowed content size in token counts
     * @return the possibly modified list of conversation steps, may be a new list
     */
    public static @Nonnull List<ConversationStep> getConversationForProvider(@Nonnull AIRequest aiRequest,
            long maxContentSize) {
        if (maxContentSize <= 0L) {
            return aiRequest.getPreviousConversation();
        }

        ContentSizeExceededStrategy strategy = aiRequest.getContentSizeExceededStrategy();
        if (strategy == ContentSizeExceededStrategy.SEND_ANYWAY) {
            return aiRequest.getPreviousConversation();
        }

        long estimatedSize = estimateSize(aiRequest);
        if (estimatedSize <= maxContentSize) {
            return aiRequest.getPreviousConversation();
        }

        long conversationBudget = maxContentSize - AITool.getEstimatedTokenCount(aiRequest.getSystemPrompt());
        switch (strategy) {
            case TRUNCATE_FROM_BEGINNING:
                return truncateFromBeginning(aiRequest.getPreviousConversation(), conversationBudget);
            case TRUNCATE_FROM_END:
                return truncateFromEnd(aiRequest.getPreviousConversation(), conversationBudget);
            case TRUNCATE_FROM_CENTER:
                return truncateFromCenter(aiRequest.getPreviousConversation(), conversationBudget);
            case SEND_ANYWAY:
            default:
                return aiRequest.getPreviousConversation();
        }
    }

    private static long estimateSize(@Nonnull AIRequest aiRequest) {
        long size = 0;
        for (ConversationStep step : aiRequest.getPreviousConversation()) {
            if (step.getText() != null) {
                size += AITool.getEstimatedTokenCount(step.getText());
            }
        }
        size += AITool.getEstimatedTokenCount(aiRequest.getUserText());
        if (aiRequest.getSystemPrompt() != null) {
            size += AITool.getEstimatedTokenCount(aiRequest.getSystemPrompt());
        }
        return size;
    }

    /**
     * Truncates the content from the beginning until the estimated size is within the maximum allowed content size.
     */
    private static List<ConversationStep> truncateFromBeginning(@Nonnull List<ConversationStep> conversation,
            long maxContentSize) {
        List<ConversationStep> result = new ArrayList<>(conversation);
        while (estimateSize(result) > maxContentSize && !result.isEmpty()) {
            result.remove(0);
        }
        return result;
    }

    /**
     * Truncates the content from the end until the estimated size is within the maximum allowed content size.
     */
    private static List<ConversationStep> truncateFromEnd(@Nonnull List<ConversationStep> conversation,
            long maxContentSize) {
        List<ConversationStep> result = new ArrayList<>(conversation);
        while (estimateSize(result) > maxContentSize && !result.isEmpty()) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    /**
     * Truncates the content from the center until the estimated size is within the maximum allowed content size.
     */
    private static List<ConversationStep> truncateFromCenter(@Nonnull List<ConversationStep> conversation,
            long maxContentSize) {
        List<ConversationStep> result = new ArrayList<>(conversation);
        while (estimateSize(result) > maxContentSize && result.size() > 2) {
            result.remove(result.size() / 2);
        }
        while (estimateSize(result) > maxContentSize && result.size() > 1) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    private static long estimateSize(@Nonnull List<ConversationStep> steps) {
        long size = 0;
        for (ConversationStep step : steps) {
            if (step.getText() != null) {
                size += AITool.getEstimatedTokenCount(step.getText());
            }
        }
        return size;
    }
}
