package com.inet.plugin.ai.api;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *
 * Data container for each step in the conversation history.
 */
@JsonData
public class ConversationStep
{

    @Nullable
    private String text;
    @Nonnull
    private ConversationStepType stepType;
    /**
     * Null unless built by one of the tool-call constructors. In that case calls() does nothing.
     */
    private List<Map<String, Object>> toolCalls;
    private String toolCallId;

    /**
     * Create a conversation holder for a request.
     * @param text the text to be put there. <b>Must not be <code>null</code> for tool messages!</b>
     * @param stepType the type of the conversation step.
     */
    public ConversationStep(@Nullable String text, @Nonnull ConversationStepType stepType)
    {
        this.text = text;
        this.stepType = stepType;
    }

    /**
     * Use if the current {@link AIRequest} is a tool-message and the {@link ConversationStepType} is a tool.
     * @param text the text on the answer of the tool
     * @param stepType must be tool in this case
     * @param toolCallId the received tool call id
     */
    public ConversationStep(String text, @Nonnull ConversationStepType stepType, String toolCallId)
    {
        // The id is stored as given and is returned by getToolCallId().
        this(text, stepType);
        this.toolCallId = toolCallId;
    }

    /**
     * If a tool call is sent by the LLM, and it should be recorded in the current history,
     * create a new ConversationStep like this.
     *
     * @see Communicator#runRequest(AIRequest)
     * @param toolCalls the tool call information from the AI
     */
    public ConversationStep(List<Map<String, Object>> toolCalls)
    {
        // text stays null, so this assistant step carries only the tool calls.
        this.stepType = ConversationStepType.assistant;
        this.toolCalls = toolCalls;
    }

    /**
     * @see #ConversationStep(List), use this to record the tool call.
     *
     * @param text the text on the answer of the tool call
     * @param toolCalls the tool call information from the AI
     */
    public ConversationStep(@Nullable String text, List<Map<String, Object>> toolCalls)
    {
        this.stepType = ConversationStepType.assistant;
        this.toolCalls = toolCalls;
        this.text = text;
    }

    /**
     * The message of this step.
     * The message can be <code>null</code> if a tool call is created.
     * However, if the step type is a user message then the message
     * must contain user input text!
     * @return the message or <code>null</code>.
     */
    @Nullable
    public String getText()
    {
        return text;
    }

    /**
     * @return the type, which must be non-<code>null</code>
     */
    @Nonnull
    public ConversationStepType getStepType()
    {
        return this.stepType;
    }

    /**
     * For a tool call response we need an ID.
     * @return the stored tool call ID if there was one added.
     */
    public String getToolCallId()
    {
        return toolCallId;
    }

    /**
     * Get the tool calls to be used in the tool calling AI chaining.
     *
     * @return the list of tool calls of this conversation step part or null, if none exist.
     */
    public List<Map<String, Object>> getToolCalls()
    {
        return toolCalls;
    }

    /**
     * Pass the function name and arguments of each tool call to the given consumer.
     *
     * @param functionCall <code>BiConsumer&lt;String toolname, Map&lt;String, Object&gt; arguments&gt;</code>
     */
    @SuppressWarnings("unchecked")
    public void calls(BiConsumer<String, Map<String, Object>> functionCall)
    {
        if (toolCalls == null)
        {
            return;
        }
        for (Map<String, Object> toolCall : toolCalls)
        {
            // Precondition: each tool call holds a "function" map with a "name" entry.
            Map<String, Object> function = (Map<String, Object>)toolCall.get("function");
            String functionName = (String)function.get("name");
            // Arguments arrive either as a map under "args" or as a JSON string under "arguments".
            // The map is used when both are present.
            Map<String, Object> arguments = (Map<String, Object>)function.get("args");
            if (arguments == null)
            {
                // arguments given as a JSON string
                String argsStringed = (String)function.get("arguments");
                if (argsStringed != null)
                {
                    arguments = new Json().fromJson(argsStringed, Map.class);
                }
            }
            // arguments is null when neither key is present, so the consumer must accept null.
            functionCall.accept(functionName, arguments);
        }
    }
}
