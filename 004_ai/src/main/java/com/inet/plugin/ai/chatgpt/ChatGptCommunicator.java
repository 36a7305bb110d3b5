/*
 * Sends chat requests to the OpenAI chat completions endpoint over HTTPS and reports each outcome
 * to a ResponseHandler. runRequest reads the current user and decrypts the key on the calling
 * thread, then hands a task to the common ForkJoinPool. That task posts the JSON from
 * buildRequestBody, logs the query, parses the first choice's message content and passes either
 * the answer or a localized error text to the handler. getHost and getApiKey are protected hooks
 * that subclasses can replace.
 */
package com.inet.plugin.ai.chatgpt;

import com.inet.lib.json.Json;
import com.inet.lib.util.Encryption;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ResponseHandler;
import com.inet.plugin.ai.core.TextEncoder;
import com.inet.plugin.ai.logging.GptEventType;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Responsible for sending requests to the GPT API and providing the responses to the corresponding ResponseHandler.
 */
public class ChatGptCommunicator implements Communicator {

  /**
   * Looked up once when the class loads; every failed request reports this same localized text
   * rather than the exception's message.
   */
  private static final String errorMessage = AIServerPlugin.MSG.getMsg("error");
  private final String systemPrompt;
  private final String model;
  private final String encryptedApiKey; //encrypted apiKey, decrypted with Encryption.decrypt
  private final String queryLabel;
  private TextEncoder enc = new TextEncoder();
  private volatile int pendingRequests = 0;

  /**
   * @param systemPrompt the system prompt to use
   * @param model the GPT model to use
   * @param apiKey the encrypted API key to authorize request
   * @param queryLabel can be used as label in query log
   */
  public ChatGptCommunicator(String systemPrompt, String model, String apiKey, String queryLabel) {
    // A null prompt becomes empty, so the system message is still sent, just with empty content.
    this.systemPrompt = systemPrompt != null ? systemPrompt : "";
    // A null model falls back to a fixed default model name.
    this.model = model != null ? model : "gpt-3.5-turbo";
    this.encryptedApiKey = apiKey;
    this.queryLabel = queryLabel;
  }

  protected String getApiKey() {
    return Encryption.decrypt(encryptedApiKey);
  }
  
  @Override
  public void runRequest(@Nonnull String requestText, @Nonnull ResponseHandler handler) {
    // The short form passes an empty history, so the body holds only the system message and the
    // current user message.
    runRequest(requestText, handler, new ArrayList<>());
  }

  @Override
  public void runRequest(@Nonnull String requestText, @Nonnull ResponseHandler handler, @Nonnull List<List<String>> previousConversation) {
    // The user and the decrypted key are obtained here on the calling thread and captured by the
    // task; only the HTTP exchange runs in the pool.
    UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
    String apiKey = getApiKey();
    synchronized (this) {
      pendingRequests++;
    }
    // Returns to the caller at once; the handler is invoked later on a common-pool thread.
    ForkJoinPool.commonPool().execute(new Runnable() {
      @Override
      @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "host is not ever set by user")
      public void run() {
        String answer = null;
        String errorText = null;
        try {
          HttpURLConnection con = (HttpURLConnection)new URL("https://" +getHost() +"/v1/chat/completions").openConnection();
          con.setRequestMethod("POST");
          con.setRequestProperty("Content-Type", "application/json; utf-8");
          con.setRequestProperty("Authorization", "Bearer " + apiKey);
          con.setDoOutput(true);

          // Built inside the try, so a history item with fewer than two strings ends as an error
          // response instead of an exception escaping run.
          String jsonInputString = buildRequestBody(requestText, previousConversation);
          
          try (OutputStream os = con.getOutputStream()) {
            byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
          }
          // The log text is the raw request followed by each query and reply, separated by spaces:
          // request "bye" with history [["hi","hello"]] logs "bye hi hello". It is written after
          // the body is sent and before the reply is read, so a query whose reply fails is still
          // logged.
          StringBuilder sb = new StringBuilder(requestText);
          for (List<String> conversation : previousConversation) {
            sb.append(" " + conversation.get(0) + " " + conversation.get(1));
          }
          GptEventType.Query.logEvent(currentUser, sb.toString(), queryLabel);
          // The \A delimiter makes next() return the whole body as one token; an HTTP error status
          // makes getInputStream throw, which ends in the catch below.
          try (Scanner scanner = new Scanner(con.getInputStream(), StandardCharsets.UTF_8.name())) {
            String responseBody = scanner.useDelimiter("\\A").next();
            Map<String, Object> jsonAnswer = new Json().fromJson(responseBody, HashMap.class);
            // Only the first choice is used; a missing or empty choices list throws and becomes
            // the error response.
            List<Object> choices = (List<Object>)jsonAnswer.get("choices");
            Map<String, Object> choice = (Map<String, Object>)choices.get(0);
            Map<String, Object> message = (Map<String, Object>)choice.get("message");
            answer = (String)message.get("content");
          }
        } catch (Exception e) {
          // Any failure is logged and replaced by the generic message, while answer stays null.
          AIServerPlugin.LOGGER.error(e);
          errorText = errorMessage;
        } finally {
          // Locks the outer instance, which is the same monitor as the increment in runRequest.
          synchronized (ChatGptCommunicator.this) {
            pendingRequests--;
          }
        }
        // Called outside the try, so an exception thrown by the handler is not caught here.
        handler.handle(new AIResponse(answer, errorText));
      }
    });
  }

  /**
   * Returns the host of the API; can be overridden.
   *
   * @return the host to use.
   */
  protected String getHost() {
    return "api.openai.com";
  }

  /**
   * Builds the JSON with the model and a messages list in this order: the system message, then a
   * user/assistant pair for each history item, then the current request, with each content passed
   * through enc. Request "bye" with history [["hi","hello"]] gives system, user "hi", assistant
   * "hello", user "bye".
   */
  public String buildRequestBody(@Nonnull String requestText, @Nonnull List<List<String>> previousConversation) {
    HashMap<String, Object> jsonRequestMap = new HashMap<>();
    jsonRequestMap.put("model", model);

    // Add system prompt and previous conversation
    List<HashMap<String, String>> messageList = new ArrayList<>();
    HashMap<String, String> systemMessageMap = new HashMap<>();    
    systemMessageMap.put("role",  "system");
    systemMessageMap.put("content",  systemPrompt);
    messageList.add(systemMessageMap);
    if (previousConversation.size() > 0) {
      previousConversation.stream().forEach((previousMessage) -> {
        HashMap<String, String> userMessageMap = new HashMap<>();
        userMessageMap.put("role",  "user");
        userMessageMap.put("content", enc.encode(previousMessage.get(0)));
        messageList.add(userMessageMap);
        HashMap<String, String> assistantMessageMap = new HashMap<>();
        assistantMessageMap.put("role",  "assistant");
        assistantMessageMap.put("content", enc.encode(previousMessage.get(1)));
        messageList.add(assistantMessageMap);
      });
    }
    
    // Add current request
    HashMap<String, String> messageMap = new HashMap<>();
    messageMap.put("role", "user");
    messageMap.put("content", enc.encode(requestText));
    messageList.add(messageMap);
    
    jsonRequestMap.put("messages", messageList);
    
    return new Json().toJson(jsonRequestMap);
  }
}
