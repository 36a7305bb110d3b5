/*
 * Talks to the Gemini generateContent API. runRequest queues each request on the common
 * ForkJoinPool, builds a JSON body from the system prompt, uploaded file references, conversation
 * history and tool declarations, and reads either one JSON reply or a server-sent event stream.
 * Function calls in a reply become tool calls. These run through McpToolRegistry and are appended
 * to the conversation, and the request is sent again while any tool returns content and the
 * tool-call budget lasts. Every outcome reaches the caller only through the request's
 * ResponseHandler. uploadResource posts raw bytes to the files endpoint and returns the file URI
 * that a request can list as a resource id.
 */
package com.inet.plugin.ai.gemini;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.api.ConversationStepType;
import com.inet.plugin.ai.api.McpToolRegistry;
import com.inet.plugin.ai.api.ResponseHandler;
import com.inet.plugin.ai.api.StreamChunk;
import com.inet.plugin.ai.api.ToolStreamChunk;
import com.inet.plugin.ai.server.provider.base.BaseCommunicator;
import com.inet.plugin.ai.logging.GptEventType;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

public class GeminiCommunicator extends BaseCommunicator {


    /**
     * Generic error text, used when no connection was opened or a stream ended with neither text
     * nor function calls.
     */
    private static final String ERROR_MESSAGE = AIServerPlugin.MSG.getMsg("error", new Object[0]);


    private final String endpointUrl;
    private final String modelName;
    private final String encryptedApiKey;
    private final String logSource;

    /**
     * Raised under the instance lock before a task is queued and lowered in the task's finally
     * block, so it counts queued tasks as well as running ones.
     */
    private volatile int activeRequestCount;


    public GeminiCommunicator(@Nullable String endpoint, @Nullable String modelName, @Nullable String apiKey, @Nullable String logSource) {
        // The default ends in a slash because the model name and ":action" are appended directly,
        // e.g. ".../models/" + "gemini-pro" + ":generateContent".
        this.endpointUrl = endpoint == null ? "https://generativelanguage.googleapis.com/v1beta/models/" : endpoint;
        this.modelName = modelName == null ? "gemini-pro" : modelName;
        this.encryptedApiKey = apiKey;
        this.logSource = logSource;
    }

    /**
     * Get the decrypted Gemini API key
     *
     * @return the API key as string
     */
    protected String getApiKey() {
        // Decrypts on every call. The result is placed in the request URL and is also used to mask
        // the key in logged exceptions.
        return Encryption.decrypt(encryptedApiKey);
    }

    @Override
    public void runRequest(@Nonnull AIRequest request) {
        // The current user is read here on the calling thread and passed along, so query logging
        // and tool execution on the pool thread use this account.
        sendRequest(request, UserManager.getInstance().getCurrentUserAccount());
    }

    /**
     * Queues one round trip and returns at once. It is also called again from executeToolCalls for
     * each follow-up round after tools ran.
     */
    private void sendRequest(@Nonnull AIRequest request, @Nullable UserAccount userAccount) {
        String input = request.getUserText();
        ResponseHandler responseHandler = request.getResponseHandler();
        // The non-streaming path adds steps to this same list, so the request's own conversation
        // grows in place.
        List<ConversationStep> previousConversation = request.getPreviousConversation(); // must be mutable

        synchronized (this) {
            activeRequestCount++;
        }
        // runRequest does not wait for the result. Success, error and tool outcomes are all
        // reported by this task or by the methods it calls.
        ForkJoinPool.commonPool().execute(new Runnable() {
            @Override
            @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "any model in this url is ok")
            public void run() {
                String message = null;
                String errorMessage = null;
                HttpURLConnection conn = null;
                // Stays -1 on success. It changes only when an exception occurs after the
                // connection was opened and the status can still be read.
                int responseCode = -1;

                try {
                    // Determine if we're doing streaming
                    String config = request.isStreaming() ? "streamGenerateContent" : "generateContent";
                    // With alt=sse the stream arrives as "data:" lines, which handleStreamResponse
                    // reads one at a time.
                    String extra = request.isStreaming() ? "&alt=sse" : "";
                    // Build the API URL
                    URL url = new URL(endpointUrl + modelName + ":" + config + "?key=" + getApiKey() + extra);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    // Needed before getOutputStream can be used to send the body.
                    conn.setDoOutput(true);

                    // Build request body
                    String jsonInputString = buildRequestBody(request);
                    AIServerPlugin.LOGGER.debug(jsonInputString);

                    // Write request body
                    try (OutputStream os = conn.getOutputStream()) {
                        // This byte array shadows the user text named input only inside this
                        // block.
                        byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
                        os.write(input, 0, input.length);
                    }

                    // Log the query
                    StringBuilder logSB = new StringBuilder(input);
                    GptEventType.Query.log(userAccount, logSB.toString(), logSource, request.getCategory());

                    if (request.isStreaming()) {
                        // The streaming path reports its own result, so the return skips the
                        // handler call below. The finally block still lowers the counter.
                        handleStreamResponse(conn, request, responseHandler, userAccount);
                        return;
                    } else {
                        // For an error status HttpURLConnection throws here, and the catch turns
                        // the failure into an error response.
                        String responseBody = IOFunctions.readString(conn.getInputStream(), StandardCharsets.UTF_8);
                        if (request.isCanceled()) {
                            AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before processing response");
                            return;
                        }

                        Map<String, Object> jsonResponse = new Json().fromJson(responseBody, HashMap.class);
                        // Only the first candidate is read. A reply without candidates or content
                        // throws and is reported as an error.
                        HashMap candidate = ((List<HashMap>)jsonResponse.get("candidates")).get(0);
                        HashMap contentMap = (HashMap)candidate.get("content");
                        List<HashMap> parts = (List<HashMap>)contentMap.get("parts");
                        if (parts != null && !parts.isEmpty()) {
                            boolean hasFunctionCallPart = false;
                            List<Map<String, Object>> functionCalls = new ArrayList<>();

                            for (var part : parts) {
                                if (part.containsKey("functionCall")) {
                                    hasFunctionCallPart = true;
                                    functionCalls.add((Map<String, Object>)part.get("functionCall"));
                                }
                            }

                            if (hasFunctionCallPart) {
                                if (request.isCanceled()) {
                                    AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before handling tool calls");
                                    return;
                                }
                                // Keeps only the first part's text, which is null when that part
                                // is the function call itself.
                                message = (String)parts.get(0).get("text");
                                List<Map<String, Object>> toolCalls = buildToolCalls(functionCalls);
                                // Add assistant message with tool calls to conversation
                                previousConversation.add(new ConversationStep(message, toolCalls));

                                // Execute tool calls
                                executeToolCalls(toolCalls, new ArrayList<>(previousConversation), request, userAccount, responseHandler);
                                // executeToolCalls reports the outcome, so the handler call at the
                                // end of run is skipped.
                                return;
                            } else {
                                // Joins all text parts, e.g. [{"text":"Hel"},{"text":"lo"}] gives
                                // "Hello". Parts without text are skipped.
                                StringBuilder text = new StringBuilder();
                                for (var part : parts) {
                                    if (part.get("text") != null) {
                                        text.append((String)part.get("text"));
                                    }
                                }
                                message = text.toString();
                            }
                        } else {
                            // Handle case where parts is null or empty
                            message = "No response content received";
                        }
                    }
                } catch (Exception e) {
                    // The empty-key check matters because every string contains "", and replacing
                    // "" would insert "***" between every character.
                    String apiKey = getApiKey();
                    String exceptionText = String.valueOf(e);
                    if (apiKey != null && !apiKey.isEmpty() && exceptionText.contains(apiKey)) {
                        AIServerPlugin.LOGGER.error(exceptionText.replace(apiKey, "***"));
                    } else {
                        AIServerPlugin.LOGGER.error(e);
                    }
                    // Falls back to the generic text when the failure came before a connection
                    // existed.
                    errorMessage = conn == null ? ERROR_MESSAGE : StringFunctions.getUserFriendlyErrorMessage(conn);
                    try {
                        // If reading the status fails as well, responseCode stays -1.
                        responseCode = conn == null ? -1 : conn.getResponseCode();
                    } catch (IOException ignore) { // ignore
                    }
                } finally {
                    // Lowered in finally so the count balances on success, early returns and
                    // exceptions alike.
                    synchronized (GeminiCommunicator.this) {
                        activeRequestCount--;
                    }
                }
                // A canceled request gets no callback at all, not even for an error.
                if (request.isCanceled()) {
                    AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before calling response handler");
                    return;
                }

                // Only a successful reply is recorded as an assistant step. On failure message is
                // null and the error text is passed instead.
                if (errorMessage == null) {
                    previousConversation.add(new ConversationStep(message, ConversationStepType.assistant));
                }
                responseHandler.handle(new AIResponse(message, errorMessage, previousConversation, responseCode));
            }
        });
    }

    /**
     * Reads the event stream to its end and forwards each text part at once to the stream handler,
     * tagged with one message id. It collects function calls, then either runs them, delivers the
     * joined text, or reports an error when nothing arrived. Parse errors propagate to the
     * caller's catch block.
     */
    private void handleStreamResponse(HttpURLConnection conn, @Nonnull AIRequest request, ResponseHandler responseHandler, UserAccount userAccount) throws IOException {
        // Works on a copy, so the request's list is only replaced later, if executeToolCalls
        // stores this copy.
        List<ConversationStep> previousConversation = new ArrayList(request.getPreviousConversation());
        StringBuilder accumulatedText = new StringBuilder();
        GUID messageId = GUID.generateNew();
        boolean hasFunctionCall = false;
        List<Map<String, Object>> toolCallParts = new ArrayList<>();


        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {

            String line;
            while ((line = reader.readLine()) != null) {
                // Blank separator lines and any other event fields are ignored.
                if (line.startsWith("data:")) {
                    // For example, "data: {...}" becomes "{...}" after dropping five characters
                    // and trimming.
                    String data = line.substring(5).trim(); // Remove the "data:" prefix
                    Map<String, Object> jsonChunk = new Json().fromJson(data, Map.class);

                    // Extract content from streaming response using the same logic as non-streaming
                    HashMap candidate = ((List<HashMap>)jsonChunk.get("candidates")).get(0);
                    HashMap contentMap = (HashMap)candidate.get("content");
                    List<HashMap> parts = (List<HashMap>)contentMap.get("parts");

                    if (parts != null && !parts.isEmpty()) {

                        for (var part : parts) {
                            if (part.containsKey("functionCall")) {
                                Map<String, Object> functionCall = (Map<String, Object>)part.get("functionCall");
                                toolCallParts.add(functionCall);
                                hasFunctionCall = true;
                                // The tool stream handler is optional. It receives the whole
                                // functionCall object as JSON, name included.
                                if (request.getToolStreamHandler() != null && functionCall.get("name") != null) {
                                    String name = functionCall.get("name").toString();
                                    String args = new Json().toJson(functionCall);
                                    request.getToolStreamHandler().accept(new ToolStreamChunk(name, args, messageId));
                                }
                            }
                            // Text is checked independently, so a part carrying both a function
                            // call and text contributes to both.
                            String text = (String)part.get("text");

                            if (text != null && !text.isEmpty()) {
                                if (request.isCanceled()) {
                                    AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before sending stream chunk");
                                    // Returning ends reading. The reader is closed by
                                    // try-with-resources and no handler is called.
                                    return;
                                }
                                request.getStreamHandler().accept(new StreamChunk(text, messageId));
                                accumulatedText.append(text);
                            }
                        }

                    }
                }
            }
        }

        // Handle tool calls if any
        if (hasFunctionCall) {
            if (request.isCanceled()) {
                AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before handling streaming tool calls");
                return;
            }
            // Calls from all chunks are executed together as one batch.
            List<Map<String, Object>> toolCalls = buildToolCalls(toolCallParts);
            // Add assistant message with tool calls to conversation
            previousConversation.add(new ConversationStep(accumulatedText.toString(), toolCalls));

            // Execute tool calls
            executeToolCalls(toolCalls, previousConversation, request, userAccount, responseHandler);
        } else if (!accumulatedText.isEmpty()) {
            if (request.isCanceled()) {
                AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before calling streaming response handler");
                return;
            }
            previousConversation.add(new ConversationStep(accumulatedText.toString(), ConversationStepType.assistant));
            responseHandler.handle(new AIResponse(accumulatedText.toString(), null, previousConversation));
        } else if (!request.isCanceled()) {
            // Reached when the stream carried neither text nor function calls.
            responseHandler.handle(new AIResponse(null, ERROR_MESSAGE, previousConversation));
        }
    }

    /**
     * Converts Gemini functionCall maps into tool-call maps shaped {id, type:"function",
     * function:{name, args}}. This is the shape that executeToolCalls and buildRequestBody read
     * back.
     */
    private static List<Map<String, Object>> buildToolCalls(List<Map<String, Object>> functionCalls) {
        List<Map<String, Object>> toolCalls = new ArrayList<>();

        for (Map<String, Object> functionCall : functionCalls) {
            Map<String, Object> toolCall = new HashMap<>();
            // The id is based on the current time. Tool result steps are keyed by the function
            // name instead, see executeToolCalls.
            toolCall.put("id", "gemini-tool-call-" + System.currentTimeMillis());
            toolCall.put("type", "function");

            Map<String, Object> function = new HashMap<>();
            function.put("name", functionCall.get("name"));
            function.put("args", functionCall.get("args"));
            toolCall.put("function", function);

            toolCalls.add(toolCall);
        }
        return toolCalls;
    }

    /**
     * Runs one batch of tool calls, appending a tool step per call. It then stops, starts another
     * round, or finishes with "✅". The budget is lowered once per batch, not once per call.
     */
    private void executeToolCalls(List<Map<String, Object>> toolCalls,
                                  List<ConversationStep> previousConversation,
                                  AIRequest request,
                                  UserAccount userAccount,
                                  ResponseHandler responseHandler) {
        if (request.isCanceled()) {
            AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before handling tool calls");
            return;
        }
        // Example: with a budget of 3, the third batch brings it to 0 and the check below ends the
        // loop after that batch's results are recorded.
        request.setMaximumToolCalls(request.getMaximumToolCalls() - 1);
        boolean executionError = false;
        for (Map<String, Object> toolCall : toolCalls) {
            // A null resource is allowed in try-with-resources. With a user, each tool runs inside
            // a scope for that account, which is closed after the call.
            try (var ignore = userAccount == null ? null : UserAccountScope.create(userAccount.getID())) {
                String responseContent = McpToolRegistry.executeToolCall(toolCall, request.getToolsToUse(), request.isLimitedToProvidedTools());
                // A non-null result marks the batch for another model round. A null result is
                // recorded as "✅".
                if (responseContent != null) {
                    executionError = true;
                } else {
                    responseContent = "✅";
                }

                String toolId = (String)((Map<String, Object>)toolCall.get("function")).get("name");
                // The id is "gemini-tool-call-" plus the function name, and buildRequestBody
                // strips the prefix back to the name for the functionResponse.
                previousConversation.add(new ConversationStep(responseContent, ConversationStepType.tool, "gemini-tool-call-" + toolId));
            } catch (Throwable e) {
                AIServerPlugin.LOGGER.error(e);
                responseHandler.handle(new AIResponse(null, e.getMessage(), previousConversation));
                return;
            }
        }

        // Stored so that the next sendRequest builds its body from a history that includes these
        // tool results.
        request.setPreviousConversation(previousConversation);

        if (request.getMaximumToolCalls() <= 0) {
            responseHandler.handle(new AIResponse(null, AIServerPlugin.MSG.getMsg("maximumtoolcallsreached", new Object[0]), previousConversation));
            return;
        }
        if (executionError) {
            if (request.isCanceled()) {
                AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before recursive tool call");
                return;
            }
            // Switches the next round to mode AUTO and adds the prompt note, letting the model
            // answer in text instead of calling tools again.
            request.setForceTool(false);
            // Starts a new asynchronous round. The caller hears from that round, not from this
            // one.
            sendRequest(request, userAccount);
            return;
        }
        if (request.isCanceled()) {
            AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before calling tool finish handler");
            return;
        }
        // Reached only when every tool returned null and the budget is not used up.
        responseHandler.handle(new AIResponse("✅", null, previousConversation));
    }

    /**
     * Builds the contents in a fixed order: system prompt pair, file references, then history.
     * Tool declarations and toolConfig are added only when there are tools to send.
     */
    public String buildRequestBody(@Nonnull AIRequest request) {
        // Create request body according to Gemini API format
        HashMap<String, Object> requestBody = new HashMap<>();

        // Add parameters
        List<HashMap<String, Object>> contents = new ArrayList<>();

        // Add system prompt if needed
        String systemPrompt = request.getSystemPrompt();
        if (systemPrompt == null) {
            // Null is turned into an empty string so the note below can be appended.
            systemPrompt = "";
        }

        if (!request.isForceTool()) {
            // When tool use is not forced, the prompt is never blank, so the prompt pair below is
            // always sent.
            systemPrompt += "....NOTE: If I ask for something that can be solved and answered without using any of the tools provided, then go ahead and respond. If tool usage is necessary to fulfill my request, then call the tools without asking me and respond.";
        }
        // Sent as a user turn followed by a fixed model "OK" turn, so user and model turns still
        // alternate before the history starts.
        if (!systemPrompt.isBlank()) {
            // Add the system prompt as a user message
            List<Map<String, Object>> systemParts = new ArrayList<>();
            HashMap<String, Object> systemText = new HashMap<>();
            systemText.put("text", systemPrompt);
            systemParts.add(systemText);

            HashMap<String, Object> systemMessage = new HashMap<>();
            systemMessage.put("role", "user");
            systemMessage.put("parts", systemParts);
            contents.add(systemMessage);

            // Add a response to system prompt to complete the context
            List<Map<String, Object>> modelParts = new ArrayList<>();
            HashMap<String, Object> modelText = new HashMap<>();
            modelText.put("text", "OK");
            modelParts.add(modelText);

            HashMap<String, Object> modelResponse = new HashMap<>();
            modelResponse.put("role", "model");
            modelResponse.put("parts", modelParts);
            contents.add(modelResponse);
        }

        // Add resource IDs if any
        if (request.getResourceIds() != null && !request.getResourceIds().isEmpty()) {
            // Each resource id becomes its own user turn holding file_data.file_uri, e.g. a URI
            // returned by uploadResource.
            for (String resourceId : request.getResourceIds()) {
                HashMap<String, Object> resourceMessage = new HashMap<>();
                List<Map<String, Object>> resourceParts = new ArrayList<>();

                HashMap<String, Object> resourceRef = new HashMap<>();
                resourceRef.put("file_data", Map.of("file_uri", resourceId));
                resourceParts.add(resourceRef);

                resourceMessage.put("role", "user");
                resourceMessage.put("parts", resourceParts);
                contents.add(resourceMessage);
            }
        }

        // Process conversation history
        for (ConversationStep step : request.getPreviousConversation()) {
            HashMap<String, Object> message = new HashMap<>();
            List<Map<String, Object>> parts = new ArrayList<>();

            // The step's text is added once, before its function calls.
            if (step.getToolCalls() != null) {
                message.put("role", "model");
                if (step.getText() != null && !step.getText().isEmpty()) {
                    parts.add(new HashMap<>(Map.of("text", step.getText())));
                }

                // Add tool calls as function calls
                for (Map<String, Object> toolCall : step.getToolCalls()) {
                    HashMap<String, Object> functionCall = new HashMap<>();
                    // The cast expects the HashMap built by buildToolCalls. Another map type here
                    // throws ClassCastException.
                    HashMap<String, Object> function = (HashMap<String, Object>)toolCall.get("function");

                    HashMap<String, Object> functionCallObj = new HashMap<>();
                    functionCallObj.put("name", function.get("name"));
                    functionCallObj.put("args", function.get("args"));

                    functionCall.put("functionCall", functionCallObj);
                    parts.add(functionCall);
                }
            } else if (step.getToolCallId() != null) {
                message.put("role", "function");
                String toolCallId = step.getToolCallId();
                if (toolCallId.startsWith("gemini-tool-call-")) {
                    toolCallId = toolCallId.substring("gemini-tool-call-".length());
                }
                // Add function response
                HashMap<String, Object> functionResponse = new HashMap<>();
                HashMap<String, Object> functionResult = new HashMap<>();
                functionResult.put("name", toolCallId);

                HashMap<String, Object> response = new HashMap<>();
                response.put("content", step.getText());
                functionResult.put("response", response);

                functionResponse.put("functionResponse", functionResult);
                parts.add(functionResponse);
            } else {
                // Regular text message
                HashMap<String, Object> part = new HashMap<>();
                part.put("text", step.getText());
                parts.add(part);

                // Set role based on step type
                message.put("role", step.getStepType() == ConversationStepType.assistant ? "model" : "user");
            }

            message.put("parts", parts);
            contents.add(message);
        }

        // Add contents to the request
        requestBody.put("contents", contents);

        // With no limit, all registered AITool extensions are offered. With a limit, only the
        // request's own list is offered, and nothing when that list is null or empty.
        if (!request.isLimitedToProvidedTools() || (request.getToolsToUse() != null && !request.getToolsToUse().isEmpty())) {
            // Add tools if any
            List<Map<String, Object>> tools = new ArrayList<>();
            HashMap<String, Object> toolsMap = new HashMap<>();
            List<AITool> fullTools = Objects.requireNonNullElse(
                !request.isLimitedToProvidedTools() ? DynamicExtensionManager.getInstance().get(AITool.class) : request.getToolsToUse(), new ArrayList<>());
            // toFunctionDeclaration wraps each tool as {type, function}, and this line unwraps it
            // to the inner declaration Gemini expects.
            List<Map<String, Object>> functionDeclarations = fullTools.stream().map(tool -> GeminiCommunicator.toFunctionDeclaration(tool)).map(it -> (Map<String, Object>)it.get("function")).collect(Collectors.toList());
            // With no declarations, no tools key is written, so no toolConfig is written either.
            if(functionDeclarations.size() > 0) {
                toolsMap.put("functionDeclarations", functionDeclarations);
                tools.add(toolsMap);
                requestBody.put("tools", tools);
            }
        }

        // Configure tool calling settings if using tools
        if (requestBody.containsKey("tools")) {
            // ANY makes the model call a declared function, while AUTO lets it choose between a
            // function and text.
            requestBody.put("toolConfig", Map.of("functionCallingConfig", Map.of("mode", request.isForceTool() ? "ANY" : "AUTO")));
        }

        return new Json().toJson(requestBody);
    }

    /**
     * The result is {type:"function", function:{name, description, parameters}}, where parameters
     * is a JSON-schema object built by addParameters.
     */
    public static Map<String, Object> toFunctionDeclaration(AITool tool) {
        Map<String, Object> toolMap = new HashMap<>();
        toolMap.put("name", tool.getName());
        toolMap.put("description", tool.getDescription());
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("type", "object");

        addParameters(parameters, tool.getRequiredParameters(), tool.getOptionalParameters());
        toolMap.put("parameters", parameters);

        Map<String, Object> function = new HashMap<>();
        function.put("type", "function");
        function.put("function", toolMap);
        return function;
    }

    /**
     * Builds one property schema. Arrays get type "array" with an items schema, and object types
     * and object arrays get nested properties through addObjectParameters. The LinkedHashMap keeps
     * description first in the output.
     */
    private static Map<String, Object> toParameterSchema(AITool.ParameterDescription param) {

        Map<String, Object> map = new LinkedHashMap<>();
        map.put("description", param.description());
        String typeName;
        AITool.ParameterType type = param.type();

        if (type.isArray()) {
            typeName = "array";
            HashMap<String, Object> items = new HashMap<>();
            items.put("type", type.getTypeName());
            if (type == AITool.ParameterType.objectarray) {
                addObjectParameters(items, param);
            }
            map.put("items", items);
        } else if (type == AITool.ParameterType.object) {
            typeName = type.getTypeName();
            addObjectParameters(map, param);
        } else {
            typeName = type.getTypeName();
        }
        // Written after the nested schema, so array parameters always end up with "array" as their
        // own type.
        map.put("type", typeName);

        // Allowed values, when given, are emitted as a JSON-schema enum.
        if (param.values() != null) {
            map.put("enum", param.values());
        }
        return map;
    }

    private static void addObjectParameters(Map<String, Object> map, AITool.ParameterDescription param) {
        addParameters(map, param.requiredParams(), param.optionalParams());
    }

    /**
     * Fills properties in declaration order, required ones first. "required" is written only when
     * requiredParams is non-null, so an empty list gives "required": []. Optional names appear
     * only in properties. Nested objects recurse through toParameterSchema.
     */
    private static void addParameters(@Nonnull Map<String, Object> map, @Nullable List<AITool.ParameterDescription> requiredParams, @Nullable List<AITool.ParameterDescription> optionalParams) {
        Map<String, Object> properties = new LinkedHashMap<>();
        if (requiredParams != null) {
            List<String> required = new ArrayList<>();
            for (AITool.ParameterDescription param : requiredParams) {
                properties.put(param.name(), toParameterSchema(param));
                required.add(param.name());
            }
            map.put("required", required);
        }
        if (optionalParams != null) {
            for (AITool.ParameterDescription param : optionalParams) {
                properties.put(param.name(), toParameterSchema(param));
            }
        }
        map.put("properties", properties);
    }

    @Override
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "only the key param can be changed. no prob")
    public String uploadResource(@Nonnull InputStream inputStream, @Nonnull String filename, @Nonnull String mimeType) throws IOException {

        // The API endpoint for file uploads
        String fileApiUrl = "https://generativelanguage.googleapis.com/upload/v1beta/files?key=" + getApiKey();
        URL url = new URL(fileApiUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", mimeType);
        conn.setDoOutput(true);
        // The raw protocol sends the file bytes as the whole body, with the name carried in a
        // header.
        conn.setRequestProperty("X-Goog-Upload-Protocol", "raw");
        conn.setRequestProperty("X-Goog-Upload-File-Name", filename);


        try (OutputStream os = conn.getOutputStream()) {
            // Copies in 8 KB chunks until end of stream. The input stream is not closed here, so
            // the caller keeps ownership of it.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        }

        // An HTTP error status makes this throw IOException to the caller.
        String responseBody = IOFunctions.readString(conn.getInputStream(), StandardCharsets.UTF_8);
        // Extract the URI from the response and return it
        Map<String, Object> jsonResponse = new Json().fromJson(responseBody, Map.class);
        // Returns file.uri from the JSON reply. A reply without "file" throws.
        return (String)((Map<String, Object>)jsonResponse.get("file")).get("uri");
    }

    @Override
    public boolean isUploadSupported() {
        return true;
    }
}
