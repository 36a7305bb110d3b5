package com.inet.plugin.ai.api;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a single step in a conversation.
 *
 */
@JsonData
public class ConversationStep {

    @Nullable
    private String text;

    @Nonnull
    private ConversationStepType stepType;

    /**
     * Tool call data for assistant steps. Each entry holds a "function" map with the "name" of the function and
     * its arguments either as map in "args" or as JSON string in "arguments".
     */
    private List<Map<String, Object>> toolCalls;

    /**
     * The ID of the tool call that this step is responding to.
     */
    private String toolCallId;

    /**
     * Creates a new conversation step with the given text and step type.
     *
     * @param text     The text for this step, may be null
     * @param stepType The type of this step, must not be null
     */
    public ConversationStep(@Nullable String text, @Nonnull ConversationStepType stepType) {
        this.text = text;
        this.stepType = stepType;
    }

    /**
     * Creates a new conversation step for a tool result.
     *
     * @param text       The serialized tool result
     * @param stepType   The type of this step
     * @param toolCallId The ID of the tool call that this result responds to
     */
    public ConversationStep(String text, @Nonnull ConversationStepType stepType, String toolCallId) {
        this(text, stepType);
        this.toolCallId = toolCallId;
    }

    /**
     * Creates an assistant step containing only tool calls (no text content).
     *
     * @param toolCalls The tool call data
     */
    public ConversationStep(List<Map<String, Object>> toolCalls) {
        this.stepType = ConversationStepType.assistant;
        this.toolCalls = toolCalls;
    }

    /**
     * Creates an assistant step containing text content and tool calls.
     *
     * @param text      The text content from the assistant, may be null
     * @param toolCalls The tool call data
     */
    public ConversationStep(@Nullable String text, List<Map<String, Object>> toolCalls) {
        this.stepType = ConversationStepType.assistant;
        this.toolCalls = toolCalls;
        this.text = text;
    }

    /**
     * Returns the text associated with this step.
     *
     * @return The text, may be null
     */
    public @Nullable String getText() {
        return text;
    }

    /**
     * Returns the type of this step.
     *
     * @return The step type, never null
     */
    public @Nonnull ConversationStepType getStepType() {
        return stepType;
    }

    /**
     * Returns the tool call ID for tool steps.
     */
    public String getToolCallId() {
        return toolCallId;
    }

    /**
     * Returns the tool call data for assistant steps.
     */
    public List<Map<String, Object>> getToolCalls() {
        return toolCalls;
    }

    /**
     * Executes the given consumer for each tool call in this step.
     *
     * @param functionCall The consumer to be executed for each function call. The first argument is the function name,
     *                     and the second argument is a map of the function arguments.
     */
    @SuppressWarnings("unchecked")
    public void calls(BiConsumer<String, Map<String, Object>> functionCall) {
        if (toolCalls == null) {
            return;
        }
        for (Map<String, Object> toolCall : toolCalls) {
            Map<String, Object> function = (Map<String, Object>)toolCall.get("function");
            String name = (String)function.get("name");
            Map<String, Object> args = (Map<String, Object>)function.get("args");
            if (args == null) {
                String func = (String)function.get("arguments");
                if (func != null) {
                    args = new Json().fromJson(func, Map.class);
                }
            }
            functionCall.accept(name, args);
        }
    }
}
