/*
 * Sends chat requests to the Gemini REST API and turns the replies into AIResponse objects.
 * sendRequest builds a JSON body with buildRequestBody from the system prompt, uploaded resources,
 * the conversation and the tool declarations, then posts it on a ForkJoinPool common-pool thread.
 * A non-streaming reply is parsed here, and a streaming reply is handed to readStreamResponse.
 * When the model asks for function calls, handleToolCalls runs the tools and may call sendRequest
 * again, so one request can take several rounds. pendingRequests is shared across threads and is
 * only changed while holding the lock on the instance.
 */
package com.inet.plugin.ai.server.provider.gemini;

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
import com.inet.plugin.ai.api.AITool.ParameterDescription;
import com.inet.plugin.ai.api.AITool.ParameterType;
import com.inet.plugin.ai.api.AIToolDefinitions;
import com.inet.plugin.ai.api.ContentSizeExceededHandler;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.api.ConversationStepType;
import com.inet.plugin.ai.api.ResponseHandler;
import com.inet.plugin.ai.api.StreamChunk;
import com.inet.plugin.ai.api.ToolStreamChunk;
import com.inet.plugin.ai.server.logging.AILogEvents;
import com.inet.plugin.ai.server.provider.base.BaseCommunicator;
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

/**
 * Implementation of GeminiCommunicator.
 */
public class GeminiCommunicator extends BaseCommunicator {

  /**
   * Resolved once, when the class loads; sent to the handler when no connection was opened or when
   * a stream yields neither text nor tool calls.
   */
  private static final String connectionErrorMessage = AIServerPlugin.MSG.getMsg("ai.errorconnecting");

  private final String baseUrl;
  private final String model;
  private final String encryptedApiKey;
  private final String logSource;
  private final long contentSizeLimit;
  /**
   * Counts requests that have been submitted but not finished: incremented before the task is
   * queued and decremented in the task's finally block.
   */
  private volatile int pendingRequests = 0;

  public GeminiCommunicator(@Nullable String baseUrl,
                        @Nullable String model,
                        @Nullable String encryptedApiKey,
                        @Nullable String logSource,
                        long contentSizeLimit) {
    // The model name is appended directly to this value, so a custom baseUrl must end with "/", as
    // the default does.
    this.baseUrl = baseUrl != null ? baseUrl : "https://generativelanguage.googleapis.com/v1beta/models/";
    this.model = model != null ? model : "gemini-pro";
    // Kept encrypted; getApiKey decrypts it on each use.
    this.encryptedApiKey = encryptedApiKey;
    this.logSource = logSource;
    this.contentSizeLimit = contentSizeLimit;
  }

  protected String getApiKey() {
    return Encryption.decrypt(encryptedApiKey);
  }

  /**
   * Runs a request.
   *
   * @param request query data
   */
  @Override
  public void runRequest(@Nonnull AIRequest request) {
    // The account is read here, on the caller's thread, and passed along so that logging and tool
    // calls on the pool thread use this account.
    var user = UserManager.getInstance().getCurrentUserAccount();
    sendRequest(request, user);
  }

  private void sendRequest(@Nonnull AIRequest request, @Nullable UserAccount userAccount) {
    // A size-limited copy of the conversation; later steps are added to this list, and it is the
    // conversation returned in the response.
    var conversation = ContentSizeExceededHandler.getConversationForProvider(request, contentSizeLimit);
    var userText = request.getUserText();
    var responseHandler = request.getResponseHandler();
    // Incremented before the task is queued, so the count also covers the time a request waits in
    // the pool.
    synchronized (this) {
      pendingRequests++;
    }
    // Runs asynchronously and returns at once; results reach the caller only through
    // responseHandler or the stream handlers.
    ForkJoinPool.commonPool().execute(new Runnable() {
      @Override
      @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "any model in this url is ok")
      public void run() {
        String assistantResponse = null;
        String errorMessage = null;
        HttpURLConnection connection = null;
        // Stays -1 on success and whenever no HTTP status could be read.
        var errorCode = -1;
        try {
          // Streaming uses streamGenerateContent with alt=sse, so the reply arrives as
          // server-sent-event lines that readStreamResponse parses.
          var api = request.isStreaming() ? "streamGenerateContent" : "generateContent";
          var alt = request.isStreaming() ? "&alt=sse" : "";
          // For example, with the defaults and no streaming the URL is the base URL +
          // "gemini-pro:generateContent?key=" + the decrypted key. Because the key is in the URL,
          // error texts are passed through hideApiKey.
          URL url = new URL(baseUrl + model + ":" + api + "?key=" + getApiKey() + alt);
          connection = (HttpURLConnection)url.openConnection();
          connection.setRequestMethod("POST");
          connection.setRequestProperty("Content-Type", "application/json");
          connection.setDoOutput(true);
          // The body is built from the size-limited conversation, not from the request's own
          // previous conversation.
          var json = buildRequestBody(request, conversation);
          AIServerPlugin.LOGGER.debug(json);
          try (OutputStream os = connection.getOutputStream()) {
            byte[] input = json.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
          }
          var out = new StringBuilder();
          out.append(userText);
          // Only the user text is logged as the query, after the body has been sent.
          AILogEvents.Query.log(userAccount, out.toString(), logSource, request.getCategory());

          if (request.isStreaming()) {
            // The streaming path reports to the handler itself. The return still runs the finally
            // block, but it skips the shared cancel check and handler call below. An exception
            // thrown while reading the stream is handled by the catch block like any other
            // failure.
            readStreamResponse(connection, request, responseHandler, userAccount);
            return;
          }

          // getInputStream throws for an error status, which leads into the catch block. A missing
          // candidates, content or parts entry further down also throws there and becomes an error
          // response.
          var content = IOFunctions.readString(connection.getInputStream(), StandardCharsets.UTF_8);
          if (request.isCanceled()) {
            AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before processing response");
            return;
          }
          var jsonResponse = new Json().<HashMap<String, Object>>fromJson(content, HashMap.class);
          var candidates = (List<HashMap<String, ?>>)jsonResponse.get("candidates");
          var firstCandidate = candidates.get(0);
          var responseContent = (HashMap<String, ?>)firstCandidate.get("content");
          var parts = (List<HashMap<String, ?>>)responseContent.get("parts");
          if (parts == null || parts.isEmpty()) {
            // An empty reply is treated as a normal assistant answer with this placeholder text.
            assistantResponse = "No response content received";
          } else {
            boolean functionCall = false;
            List<Map<String, Object>> allFunctionCalls = new ArrayList<>();
            // Every functionCall part is collected; if any is found, the text-joining branch is
            // skipped.
            for (var part : parts) {
              if (part.containsKey("functionCall")) {
                functionCall = true;
                var fc = (Map<String, Object>)part.get("functionCall");
                allFunctionCalls.add(fc);
              }
            }
            if (functionCall) {
              if (request.isCanceled()) {
                AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before handling tool calls");
                return;
              }
              // Only the first part's text is kept as the assistant text; it is null when the
              // first part is itself a function call.
              assistantResponse = (String)parts.get(0).get("text");
              var toolCalls = buildToolCalls(allFunctionCalls);
              // The assistant step carrying the tool calls is appended first. A copy is then
              // passed on, and the return skips the final handler call because handleToolCalls
              // reports the result itself.
              conversation.add(new ConversationStep(assistantResponse, toolCalls));
              handleToolCalls(toolCalls, new ArrayList<>(conversation), request, userAccount, responseHandler);
              return;
            } else {
              // Joins the text of all parts and skips parts without text; for example, parts "Hel"
              // and "lo" give "Hello".
              var text = new StringBuilder();
              for (var part : parts) {
                var partText = (String)part.get("text");
                if (partText != null) {
                  text.append(partText);
                }
              }
              assistantResponse = text.toString();
            }
          }
        } catch (Exception e) {
          // The exception text may include the request URL. When it contains the key, the masked
          // text is logged instead of the exception.
          var hiddenKeyText = hideApiKey(String.valueOf(e));
          if (hiddenKeyText != null) {
            AIServerPlugin.LOGGER.error(hiddenKeyText);
          } else {
            AIServerPlugin.LOGGER.error(e);
          }
          // A null connection means the failure came before openConnection, for example while
          // building the URL.
          errorMessage = connection == null ? connectionErrorMessage : StringFunctions.getUserFriendlyErrorMessage(connection);
          try {
            // Reading the status can fail as well; in that case errorCode stays -1.
            errorCode = connection == null ? -1 : connection.getResponseCode();
          } catch (IOException ex) {
            //ignore
          }
        } finally {
          // The outer instance is named because inside the anonymous Runnable "this" would be the
          // Runnable. This is the same lock the increment uses.
          synchronized (GeminiCommunicator.this) {
            pendingRequests--;
          }
        }
        // A canceled request gets no handler call at all, neither the answer nor the error.
        if (request.isCanceled()) {
          AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before calling response handler");
          return;
        }
        // Only a successful answer is added to the conversation; on error the conversation is
        // returned unchanged.
        if (errorMessage == null) {
          conversation.add(new ConversationStep(assistantResponse, ConversationStepType.assistant));
        }
        responseHandler.handle(new AIResponse(assistantResponse, errorMessage, conversation, errorCode));
      }

    });

  }

  /**
   * Returns the text with the API key replaced by "***", or null if the text does not hold the key.
   * The key is part of the request URL, so error texts that name the URL show it.
   */
  @Nullable
  private String hideApiKey(String text) {
    var apiKey = getApiKey();
    // The empty check matters because every string contains the empty string, so an empty key
    // would count as found in any text.
    return apiKey != null && !apiKey.isEmpty() && text.contains(apiKey) ? text.replace(apiKey, "***") : null;
  }

  /**
   * Streaming continues from request.getPreviousConversation(), not from the size-trimmed
   * conversation. If the stream yields neither text nor tool calls, the handler gets the connection
   * error.
   */
  private void readStreamResponse(HttpURLConnection connection, @Nonnull AIRequest request, ResponseHandler responseHandler, UserAccount userAccount) throws IOException {
    // Copied, so the steps added below do not change the list held by the request.
    var previousConversation = new ArrayList<>(request.getPreviousConversation());
    var assistantResponse = new StringBuilder();
    // One id is shared by every text chunk and tool chunk of this stream, so consumers can group
    // them.
    var toolCallUUID = GUID.generateNew();
    boolean hasToolCalls = false;
    List<Map<String, Object>> allFunctionCalls = new ArrayList<>();
    try (var reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Server-sent events also include blank lines and other fields; only "data:" lines carry
        // JSON.
        if (!line.startsWith("data:")) {
          continue;
        }
        // For example, "data: {...}" gives "{...}".
        var json = line.substring("data:".length()).trim();
        var geminiResponse = new Json().<Map<String, Object>>fromJson(json, Map.class);
        var candidates = (List<HashMap<String, ?>>)geminiResponse.get("candidates");
        var firstCandidate = candidates.get(0);
        var responseContent = (HashMap<String, ?>)firstCandidate.get("content");
        var parts = (List<HashMap<String, ?>>)responseContent.get("parts");
        // Events without parts add nothing and are skipped rather than treated as errors.
        if (parts == null || parts.isEmpty()) {
          continue;
        }
        // A single part may carry both a functionCall and text; both are handled.
        for (var part : parts) {
          if (part.containsKey("functionCall")) {
            var fc = (Map<String, Object>)part.get("functionCall");
            allFunctionCalls.add(fc);
            hasToolCalls = true;
            // The tool stream handler is optional. When present, it gets the function name and the
            // whole functionCall map as JSON, with both name and args.
            if (request.getToolStreamHandler() != null && fc.get("name") != null) {
              var toolCall = fc.get("name").toString();
              var args = new Json().toJson(fc);
              request.getToolStreamHandler().accept(new ToolStreamChunk(toolCall, args, toolCallUUID));
            }
          }
          var text = (String)part.get("text");
          if (text == null || text.isEmpty()) {
            continue;
          }
          // Cancellation is checked only before text chunks are emitted. A canceled stream stops
          // here without any handler call.
          if (request.isCanceled()) {
            AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before sending stream chunk");
            return;
          }
          var chunk = new StreamChunk(text, toolCallUUID);
          request.getStreamHandler().accept(chunk);
          assistantResponse.append(text);
        }
      }
    }
    // Tool calls take precedence over text: any text already streamed becomes the text of the
    // tool-call step.
    if (hasToolCalls) {
      if (request.isCanceled()) {
        AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before handling streaming tool calls");
        return;
      }
      var toolCalls = buildToolCalls(allFunctionCalls);
      previousConversation.add(new ConversationStep(assistantResponse.toString(), toolCalls));
      handleToolCalls(toolCalls, previousConversation, request, userAccount, responseHandler);
    } else if (!assistantResponse.isEmpty()) {
      if (request.isCanceled()) {
        AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before calling streaming response handler");
        return;
      }
      previousConversation.add(new ConversationStep(assistantResponse.toString(), ConversationStepType.assistant));
      responseHandler.handle(new AIResponse(assistantResponse.toString(), null, previousConversation));
    } else if (!request.isCanceled()) {
      // Reached when the stream produced neither text nor tool calls, for example when every event
      // lacked parts.
      responseHandler.handle(new AIResponse(null, connectionErrorMessage, previousConversation));
    }
  }

  /**
   * Converts Gemini functionCall maps into the form {id, type, function: {name, args}} that is
   * stored in ConversationStep and read back by buildRequestBody, which uses only function.name
   * and function.args.
   */
  private static List<Map<String, Object>> buildToolCalls(List<Map<String, Object>> allFunctionCalls) {
    List<Map<String, Object>> toolCalls = new ArrayList<>();
    for (var fc : allFunctionCalls) {
      Map<String, Object> extractedToolCall = new HashMap<>();
      extractedToolCall.put("id", "gemini-tool-call-" + System.currentTimeMillis());
      extractedToolCall.put("type", "function");

      Map<String, Object> function = new HashMap<>();
      function.put("name", fc.get("name"));
      function.put("args", fc.get("args"));

      extractedToolCall.put("function", function);
      toolCalls.add(extractedToolCall);
    }
    return toolCalls;
  }

  private void handleToolCalls(@Nonnull List<Map<String, Object>> toolCalls,
                               @Nonnull List<ConversationStep> previousConversation,
                               @Nonnull AIRequest request,
                               @Nullable UserAccount userAccount,
                               @Nonnull ResponseHandler responseHandler) {
    if (request.isCanceled()) {
      AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before handling tool calls");
      return;
    }
    // Each round costs one unit of the request's budget, however many calls the round contains.
    // For example, with a budget of 3, the third round brings it to 0 and ends with the limit
    // message.
    request.setMaximumToolCalls(request.getMaximumToolCalls() - 1);
    boolean noneFail = true;
    for (var toolCall : toolCalls) {
      // The tool runs inside a scope for the captured user. A null resource is allowed in
      // try-with-resources and is simply not closed.
      try (var ignored = userAccount == null ? null : UserAccountScope.create(userAccount.getID())) {
        // A non-null result is content for the model and causes another request. A null result is
        // recorded as "✅" and does not, on its own, cause one.
        var result = callTool(request, toolCall, contentSizeLimit);
        if (result != null) {
          noneFail = false;
        } else {
          result = "✅";
        }
        // the function name is stored in the nested "function" map of the tool call
        var function = (Map<String, Object>)toolCall.get("function");
        var functionName = function == null ? null : (String)function.get("name");
        // The step id is the prefix plus the function name; buildRequestBody removes the prefix to
        // get the name back for functionResponse.
        previousConversation.add(new ConversationStep(result, ConversationStepType.tool, "gemini-tool-call-" + functionName));
      } catch (Throwable t) {
        AIServerPlugin.LOGGER.error(t);
        responseHandler.handle(new AIResponse(null, t.getMessage(), previousConversation));
        return;
      }
    }
    // The request carries the conversation, now with the tool results, into the next round.
    request.setPreviousConversation(previousConversation);
    // The budget check comes first, so a round that exhausts the budget never sends the tool
    // results back.
    if (request.getMaximumToolCalls() <= 0) {
      responseHandler.handle(new AIResponse(null, AIServerPlugin.MSG.getMsg("maximumtoolcallsreached"), previousConversation));
    } else if (!noneFail) {
      if (request.isCanceled()) {
        AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before recursive tool call");
        return;
      }
      // Clearing forceTool makes the next round use mode AUTO and include the prompt note, so the
      // model may answer in text.
      request.setForceTool(false);
      // The next round goes through sendRequest again: a new pool task, a new increment of
      // pendingRequests and a freshly size-limited conversation.
      sendRequest(request, userAccount);
    } else {
      if (request.isCanceled()) {
        AIServerPlugin.LOGGER.debug("[GeminiCommunicator] Request canceled before calling tool finish handler");
        return;
      }
      // Every tool returned null, so the round ends with "✅" and no further model call.
      responseHandler.handle(new AIResponse("✅", null, previousConversation));
    }
  }

  @SuppressWarnings("unchecked")
  public String buildRequestBody(@Nonnull AIRequest request, @Nonnull List<ConversationStep> conversation) {
    // Produces the generateContent body with "contents", and optionally "tools" and "toolConfig".
    var jsonBody = new HashMap<String, Object>();

    var contents = new ArrayList<HashMap<String, Object>>();
    {
      // Add system prompt if provided
      String prompt = request.getSystemPrompt();
      if (prompt == null) {
        prompt = "";
      }
      // The note is added whenever tools are not forced, so unless forceTool is set the prompt
      // turn is sent even when there is no system prompt.
      if (!request.isForceTool()) {
        prompt += "....NOTE: If I ask for something that can be solved and answered without using any of the tools provided, then go ahead and respond. If tool usage is necessary to fulfill my request, then call the tools without asking me and respond.";
      }
      // The prompt is sent as a user turn followed by a fixed model reply of "OK", so the
      // conversation that follows starts after a complete exchange.
      if (!prompt.isBlank()) {
        var promptParts = new ArrayList<Map<String, String>>();
        promptParts.add(Map.of("text", prompt));
        var promptContent = new HashMap<String, Object>();
        promptContent.put("role", "user");
        promptContent.put("parts", promptParts);
        contents.add(promptContent);
        // Add system response
        var responseParts = new ArrayList<Map<String, String>>();
        responseParts.add(Map.of("text", "OK"));
        var systemResponse = new HashMap<String, Object>();
        systemResponse.put("role", "model");
        systemResponse.put("parts", responseParts);
        contents.add(systemResponse);
      }
    }

    // Each resource URI, such as one returned by uploadResource, becomes its own user turn with a
    // file_data part, placed before the conversation.
    if (request.getResourceIds() != null && !request.getResourceIds().isEmpty()) {
      for (String resourceId : request.getResourceIds()) {
        HashMap<String, Object> message = new HashMap<>();
        var parts = new ArrayList<Map<String, Object>>();
        Map<String, Object> textMsg = new HashMap<>();
        textMsg.put("file_data", Map.of("file_uri", resourceId));
        parts.add(textMsg);
        message.put("role", "user");
        message.put("parts", parts);
        contents.add(message);
      }
    }

    // A step with tool calls becomes a model turn of functionCall parts. A step with a tool call
    // id becomes a function turn with a functionResponse. Any other step becomes a text turn whose
    // role is "model" for assistant steps and "user" otherwise.
    for (var step : conversation) {
      var message = new HashMap<String, Object>();
      var parts = new ArrayList<Map<String, Object>>();
      if (step.getToolCalls() != null) {
        message.put("role", "model");
        for (var extractedToolCall : step.getToolCalls()) {
          var functionCall = new HashMap<String, Object>();
          var function = (HashMap<String, Object>)extractedToolCall.get("function");
          var fc = new HashMap<String, Object>();
          fc.put("name", function.get("name"));
          fc.put("args", function.get("args"));
          functionCall.put("functionCall", fc);
          // The step text is added once, before the first functionCall part of the step.
          if (step.getText() != null && !step.getText().isEmpty() && parts.isEmpty()) {
            parts.add(new HashMap<>(Map.of("text", step.getText())));
          }
          parts.add(functionCall);
        }
      } else if (step.getToolCallId() != null) {
        message.put("role", "function");
        var functionName = step.getToolCallId();
        // For example, "gemini-tool-call-search" gives "search".
        if (functionName.startsWith("gemini-tool-call-")) {
          functionName = functionName.substring("gemini-tool-call-".length());
        }
        var functionCall = new HashMap<String, Object>();
        var functionResponse = new HashMap<String, Object>();
        functionResponse.put("name", functionName);
        var response = new HashMap<String, Object>();
        // The tool result text is wrapped as response.content.
        response.put("content", step.getText());
        functionResponse.put("response", response);
        functionCall.put("functionResponse", functionResponse);
        parts.add(functionCall);
      } else {
        var textPart = new HashMap<String, Object>();
        textPart.put("text", step.getText());
        parts.add(textPart);
        message.put("role", step.getStepType() == ConversationStepType.assistant ? "model" : "user");
      }
      message.put("parts", parts);
      contents.add(message);
    }

    jsonBody.put("contents", contents);

    //use tools
    if (!request.isLimitedToProvidedTools() || (request.getToolsToUse() != null && !request.getToolsToUse().isEmpty())) {
      var tools = new ArrayList<HashMap<String, Object>>();
      var toolObj = new HashMap<String, Object>();
      // A null list from the registry or the request becomes an empty list. Each tool is
      // converted, and only its inner "function" map is kept as a declaration.
      var functionDeclarations = Objects.requireNonNullElse(!request.isLimitedToProvidedTools() ? DynamicExtensionManager.getInstance().get(AITool.class) : request.getToolsToUse(), new ArrayList<AITool>())
              .stream()
              .map(GeminiCommunicator::toGeminiTool)
              .map(m -> m.get("function"))
              .collect(Collectors.toList());
      // With no declarations, neither "tools" nor "toolConfig" is sent.
      if (functionDeclarations.size() > 0) {
        toolObj.put("functionDeclarations", functionDeclarations);
        tools.add(toolObj);
        jsonBody.put("tools", tools);
      }
    }

    //force tool
    if (jsonBody.containsKey("tools")) {
      // ANY makes the model call a function; AUTO lets it choose between a call and text.
      jsonBody.put("toolConfig", Map.of("functionCallingConfig", Map.of("mode", request.isForceTool() ? "ANY" : "AUTO")));
    }

    return new Json().toJson(jsonBody);
  }

  /**
   * Returns {type: "function", function: {name, description, parameters}}; buildRequestBody keeps
   * only the inner "function" map.
   */
  public static Map<String, Object> toGeminiTool(AITool tool) {
    Map<String, Object> function = new HashMap<>();
    function.put("name", tool.getName());
    function.put("description", tool.getDescription());

    Map<String, Object> parameters = new HashMap<>();
    parameters.put("type", "object");
    addProperties(parameters, tool.getRequiredParameters(), tool.getOptionalParameters());
    function.put("parameters", parameters);

    Map<String, Object> wrapper = new HashMap<>();
    wrapper.put("type", "function");
    wrapper.put("function", function);

    return wrapper;
  }

  private static Map<String, Object> toParameterSchema(ParameterDescription param) {
    Map<String, Object> schema = new LinkedHashMap<>();
    schema.put("description", param.description());

    String type;
    ParameterType paramType = param.type();

    // For an array type, the item type is the parameter type's name; only objectarray items also
    // get nested properties.
    if (paramType.isArray()) {
      type = "array";
      Map<String, Object> items = new HashMap<>();
      items.put("type", paramType.getTypeName());
      if (paramType == ParameterType.objectarray) {
        addObjectSchema(items, param);
      }
      schema.put("items", items);
    } else if (paramType == ParameterType.object) {
      type = paramType.getTypeName();
      addObjectSchema(schema, param);
    } else {
      type = paramType.getTypeName();
    }
    schema.put("type", type);

    // The enum is added only when the parameter has a value list.
    if (param.values() != null) {
      schema.put("enum", param.values());
    }

    return schema;
  }

  // Add nested properties for object types
  private static void addObjectSchema(Map<String, Object> target, ParameterDescription parentParam) {
    addProperties(target, parentParam.requiredParams(), parentParam.optionalParams());
  }

  /**
   * "required" is set only when a required list is given, but "properties" is always set, possibly
   * empty. Optional parameters are added after required ones, so an optional parameter with the
   * same name replaces the required entry in properties.
   */
  private static void addProperties(@Nonnull Map<String, Object> target,
                                    @Nullable List<ParameterDescription> requiredParams,
                                    @Nullable List<ParameterDescription> optionalParams) {
    Map<String, Object> objProperties = new LinkedHashMap<>();

    if (requiredParams != null) {
      List<String> required = new ArrayList<>();
      for (var p : requiredParams) {
        objProperties.put(p.name(), toParameterSchema(p));
        required.add(p.name());
      }
      target.put("required", required);
    }

    if (optionalParams != null) {
      for (var p : optionalParams) {
        objProperties.put(p.name(), toParameterSchema(p));
      }
    }
    target.put("properties", objProperties);
  }

  /**
   * Uploads a resource to the AI provider.
   *
   * @param inputStream     the input stream to read from
   * @param resourceName    the name of the resource (without path)
   * @param resourceType    the type of the resource in MIME type (e.g. image/jpeg)
   * @return the URI of the resource to be used in requests
   * @throws IOException if an I/O error occurs
   */
  @Override
  @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "only the key param can be changed. no prob")
  public String uploadResource(@Nonnull InputStream inputStream,
                               @Nonnull String resourceName,
                               @Nonnull String resourceType) throws IOException {
    // The host comes from the "ai.gemini.url" system property, not from the constructor's baseUrl.
    var url = new URL(System.getProperty("ai.gemini.url", "https://generativelanguage.googleapis.com") + "/upload/v1beta/files?key=" + getApiKey());
    var connection = (HttpURLConnection)url.openConnection();
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", resourceType);
    connection.setDoOutput(true);
    // With the raw protocol the body is the file bytes themselves, typed by the given MIME type.
    connection.setRequestProperty("X-Goog-Upload-Protocol", "raw");
    connection.setRequestProperty("X-Goog-Upload-File-Name", resourceName);
    // The input stream is read to its end in 8 KB blocks but is not closed here.
    try (OutputStream os = connection.getOutputStream()) {
      byte[] buffer = new byte[8192];
      int len;
      while ((len = inputStream.read(buffer)) != -1) {
        os.write(buffer, 0, len);
      }
    }
    String content;
    try {
      content = IOFunctions.readString(connection.getInputStream(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // The message of a refused upload names the URL, which holds the key.
      var hiddenKeyText = hideApiKey(String.valueOf(e.getMessage()));
      // Without the key in the message, the original exception is rethrown unchanged.
      if (hiddenKeyText != null) {
        throw new IOException(hiddenKeyText);
      }
      throw e;
    }
    var jsonResp = new Json().<Map<String, Object>>fromJson(content, Map.class);
    var fileResp = (Map<String, Object>)jsonResp.get("file");
    // The returned URI is what buildRequestBody later sends as file_data.file_uri when it appears
    // among the request's resource ids.
    return (String)fileResp.get("uri");
  }

  /**
   * Check if the AI provider supports uploading resources.
   *
   * @return true, if the AI provider supports uploads
   */
  @Override
  public boolean isUploadSupported() {
    // Always true; uploads go through uploadResource above.
    return true;
  }

}
