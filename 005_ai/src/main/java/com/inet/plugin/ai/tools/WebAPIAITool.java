/*
 * Gives the model three actions over Web API GET operations, all carried out through the servlet
 * facade: list operations, describe one, or invoke one with JSON arguments. call dispatches on the
 * action, then serialises the result to JSON and replaces it with a short preview if it is longer
 * than the size limit. AIToolExceptions pass through unchanged. IOException and
 * IllegalArgumentException become a "request failed" message, and any other runtime exception
 * becomes a generic unavailability message. invoke also turns a numeric status of 400 or above
 * into an error.
 */
package com.inet.plugin.ai.tools;

import com.inet.lib.json.Json;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.plugin.webapi.api.mcp.WebAPICoreMCPServlet;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Lets an AI call Web API GET operations as the authenticated caller.
 */
public class WebAPIAITool implements AITool {

    /**
     * Used when the parameters give no positive content size, and also as the cap for any content
     * size above 3000.
     */
    private static final int DEFAULT_MAX_RESULT_CHARACTERS = 12_000;

    /**
     * Handles listing, describing and invoking through its ...ForCurrentUser methods. This class
     * only adds argument parsing, status checking and size limiting.
     */
    @Nonnull
    private final WebAPICoreMCPServlet servlet;

    /**
     * Creates the tool backed by the registered Web API MCP servlet.
     */
    public WebAPIAITool() {
        // The servlet instance is looked up once, when the tool is constructed.
        this(WebAPICoreMCPServlet.getInstance());
    }

    /**
     * Creates the tool with an injectable servlet facade.
     *
     * @param servlet facade which owns Web API metadata and authenticated invocation, never null
     */
    WebAPIAITool(@Nonnull WebAPICoreMCPServlet servlet) {
        this.servlet = Objects.requireNonNull(servlet);
    }

    @Nonnull
    @Override
    public String getName() {
        return "WebAPIAITool";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "Lists GET operations from the Web API available to the current user, describes one operation, "
                + "or invokes one operation. Use action 'list' first, 'describe' with the returned operation name "
                + "to inspect its arguments, and 'invoke' to call it.";
    }

    @Nonnull
    @Override
    public String getDisplayName(@Nonnull Locale locale) {
        return AIServerPlugin.MSG.getMsg(locale, "ai.tool.webapi.displayName");
    }

    @Nonnull
    @Override
    public String getDisplayDescription(@Nonnull Locale locale) {
        return AIServerPlugin.MSG.getMsg(locale, "ai.tool.webapi.displayDescription");
    }

    @Nonnull
    @Override
    public List<ParameterDescription> getRequiredParameters() {
        return List.of(new ParameterDescription(
                "action",
                "Action to perform: list, describe, or invoke.",
                ParameterType.string,
                new String[]{"list", "describe", "invoke"}));
    }

    @Nonnull
    @Override
    public List<ParameterDescription> getOptionalParameters() {
        return List.of(
                new ParameterDescription(
                        "operation",
                        "Operation name returned by list. Required for describe and invoke.",
                        ParameterType.string),
                new ParameterDescription(
                        "arguments",
                        "JSON object string containing the path and query arguments documented by "
                                + "describe. Used only for invoke.",
                        ParameterType.string));
    }

    @Nonnull
    @Override
    public Object call(@Nonnull Map<String, Object> parameters) throws AIToolException {
        // action must be a non-blank String, and it is trimmed. The switch is case-sensitive, so
        // "List" is rejected as unsupported.
        String action = requireString(parameters, "action");
        try {
            Object result;
            switch (action) {
                case "list":
                    result = servlet.listGetOperationsForCurrentUser();
                    break;
                case "describe":
                    // describe and invoke both need a non-blank operation string. list ignores it.
                    result = servlet.describeGetOperationForCurrentUser(requireString(parameters, "operation"));
                    break;
                case "invoke":
                    result = invokeOperation(parameters);
                    break;
                default:
                    throw new AIToolException("Unsupported Web API action: " + action);
            }
            // The same size limit applies to the result of every action.
            return truncateResult(result, contentSizeLimit(parameters));
        } catch (AIToolException e) {
            throw e;
        } catch (IOException | IllegalArgumentException e) {
            // Includes the exception message, or its class name when the message is blank.
            throw new AIToolException("Web API request failed: " + errorMessage(e));
        } catch (RuntimeException e) {
            // Any other runtime failure is reported without its details.
            throw new AIToolException("Web API is temporarily unavailable.");
        }
    }

    @Nonnull
    private Map<String, Object> invokeOperation(@Nonnull Map<String, Object> parameters)
            throws IOException, AIToolException {
        String operationName = requireString(parameters, "operation");
        // Arguments are parsed before the servlet is called, so malformed JSON fails without any
        // request being made.
        Map<String, Object> arguments = parseArguments(parameters.get("arguments"));
        Map<String, Object> response = servlet.invokeGetOperationForCurrentUser(operationName, arguments);
        Object status = response.get("status");
        // Only a numeric status is checked. For example, 404 becomes "HTTP 404", while a missing
        // or non-numeric status returns the response as is.
        if (status instanceof Number statusNumber && statusNumber.intValue() >= 400) {
            throw new AIToolException("Web API operation failed with HTTP " + statusNumber.intValue() + ".");
        }
        return response;
    }

    @Nonnull
    private static String requireString(@Nonnull Map<String, Object> parameters, @Nonnull String key)
            throws AIToolException {
        Object value = parameters.get(key);
        // Non-String values, such as a number, count as missing, the same as blank strings.
        if (value instanceof String string && !string.trim().isEmpty()) {
            return string.trim();
        }
        throw new AIToolException("Missing required parameter: " + key);
    }

    @Nonnull
    private static Map<String, Object> parseArguments(@Nullable Object jsonValue) throws AIToolException {
        // A null or blank value means the operation is invoked with no arguments.
        if (jsonValue == null || jsonValue instanceof String string && string.trim().isEmpty()) {
            return Map.of();
        }
        if (!(jsonValue instanceof String json)) {
            throw new AIToolException("Parameter must be a JSON object string: arguments");
        }
        try {
            // Decoded as a plain Object, so JSON arrays and scalars can be detected and rejected
            // below.
            Object decoded = new Json().fromJson(json.trim(), Object.class);
            if (!(decoded instanceof Map<?, ?> decodedMap)) {
                throw new AIToolException("Parameter must be a JSON object string: arguments");
            }
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : decodedMap.entrySet()) {
                // Entries are copied in decoded order, and any key that is not a String rejects
                // the whole object.
                if (!(entry.getKey() instanceof String key)) {
                    throw new AIToolException("Web API argument names must be strings.");
                }
                result.put(key, entry.getValue());
            }
            return result;
        } catch (AIToolException e) {
            // Passed through so the errors above keep their own messages instead of becoming the
            // invalid-JSON message.
            throw e;
        } catch (RuntimeException e) {
            // Any runtime failure from the JSON parser is reported as invalid JSON.
            throw new AIToolException("Parameter contains invalid JSON: arguments");
        }
    }

    private static int contentSizeLimit(@Nonnull Map<String, Object> parameters) {
        Object value = parameters.get(AITool.MAX_CONTENT_SIZE_KEY);
        if (value instanceof Number number) {
            // Positive values up to 3000 are multiplied by 4, so 1000 gives 4000 and 3000 gives
            // 12000. Values above 3000 give the 12000 default, so the limit never exceeds 12000.
            // Zero, negatives and non-numbers also use the default.
            long charsAsBytes = number.longValue();
            if (charsAsBytes > 0) {
                return (int) Math.max(1L, charsAsBytes > 3_000L
                        ? DEFAULT_MAX_RESULT_CHARACTERS
                        : charsAsBytes * 4L);
            }
        }
        return DEFAULT_MAX_RESULT_CHARACTERS;
    }

    @Nonnull
    private static Object truncateResult(@Nonnull Object result, int maxCharacters) {
        // Size is measured on the JSON serialisation, not on the object.
        String json = new Json().toJson(result);
        if (json.length() <= maxCharacters) {
            // A result that fits is returned as the original object, not as the JSON text.
            return result;
        }
        // The preview is half of what remains after a 256-character margin. For example, a limit
        // of 12000 gives (12000 - 256) / 2 = 5872 characters, and a limit of 256 or less gives an
        // empty preview.
        int previewLength = Math.max(0, Math.min(json.length(), (maxCharacters - 256) / 2));
        Map<String, Object> limited = new LinkedHashMap<>();
        limited.put("truncated", true);
        limited.put("originalCharacters", json.length());
        // A plain prefix of the JSON text, which may stop in the middle of a value.
        limited.put("preview", json.substring(0, previewLength));
        return limited;
    }

    @Nonnull
    private static String errorMessage(@Nonnull Exception e) {
        String message = e.getMessage();
        // Falls back to the exception's simple class name when the message is null or blank.
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }
}
