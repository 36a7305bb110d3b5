/*
 * Sends requests to the Anthropic messages endpoint and reports each outcome to a ResponseHandler.
 * runRequest reads the current user and decrypts the key on the calling thread, then a common-pool
 * task posts the JSON from buildRequestBody, logs the query, reads the reply and passes the answer
 * or a localized error text to the handler. No system prompt is sent, and the answer is the text
 * of the last content block in the reply.
 */
package com.inet.plugin.ai.claude;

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
 * Responsible for sending requests to the Claude API and providing the responses to the corresponding ResponseHandler.
 */
public class ClaudeCommunicator implements Communicator {
  
  /**
   * Looked up once when the class loads; every failed request reports this same localized text
   * instead of the exception's message.
   */
  private static final String errorMessage = AIServerPlugin.MSG.getMsg("error");
  private final String model;
  private final String encryptedApiKey; //encrypted apiKey, decrypted with Encryption.decrypt
  private final String queryLabel;
  private TextEncoder enc = new TextEncoder();
  private volatile int pendingRequests = 0;
  
  public ClaudeCommunicator(String model, String apiKey, String queryLabel) {
    // A null model falls back to a fixed default model name.
    this.model = model != null ? model : "claude-3-5-sonnet-20240620";
    this.encryptedApiKey = apiKey;
    this.queryLabel = queryLabel;
  }
  
  protected String getApiKey() {
    return Encryption.decrypt(encryptedApiKey);
  }
  
  @Override
  public void runRequest(@Nonnull String requestText, @Nonnull ResponseHandler handler) {
    // The short form passes an empty history, so the body holds only the current user message.
    runRequest(requestText, handler, new ArrayList<>());
  }
  
  @Override
  public void runRequest(@Nonnull String requestText, @Nonnull ResponseHandler handler, @Nonnull List<List<String>> previousConversation) {
    // The user and the decrypted key are obtained on the calling thread and captured by the task;
    // only the HTTP exchange runs in the pool.
    UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
    String apiKey = getApiKey();
    synchronized (this) {
      pendingRequests++;
    }
    ForkJoinPool.commonPool().execute(new Runnable() {
      
      @Override
      @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "any model in this url is ok")
      public void run() {
        String answer = null;
        String errorText = null;
        try {
          // The key travels in the x-api-key header, and a fixed API version header is sent with
          // it, as this endpoint expects.
          HttpURLConnection con = (HttpURLConnection)new URL("https://" +getHost() + "/v1/messages").openConnection();
          con.setRequestMethod("POST");
          con.setRequestProperty("x-api-key", apiKey);
          con.setRequestProperty("anthropic-version", "2023-06-01");
          con.setRequestProperty("Content-Type", "application/json");
          con.setDoOutput(true);
          
          // Built inside the try, so a history item with fewer than two strings becomes an error
          // response.
          String jsonInputString = buildRequestBody(requestText, previousConversation);
          
          try (OutputStream os = con.getOutputStream()) {
            byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
          }
          
          // Only the encoded current request is logged, without the history; the entry is written
          // after the body is sent and before the reply is read.
          StringBuilder sb = new StringBuilder(enc.encode(requestText));
          GptEventType.Query.logEvent(currentUser, sb.toString(), queryLabel);
          try (Scanner scanner = new Scanner(con.getInputStream(), StandardCharsets.UTF_8.name())) {
            // The \A delimiter returns the whole body as one token; an HTTP error status makes
            // getInputStream throw, which ends in the catch.
            String responseBody = scanner.useDelimiter("\\A").next();
            Map<String, Object> jsonAnswer = new Json().fromJson(responseBody, HashMap.class);
            List<Object> contentList = (List<Object>)jsonAnswer.get("content");
            // Takes the text of the last content block; an empty content list makes get(-1) throw,
            // which becomes the error response.
            Map<String, Object> lastMessage = (Map<String, Object>)contentList.get(contentList.size() - 1);
            answer = ((String)lastMessage.get("text"));
          }
        } catch (Exception e) {
          // Any failure is logged and replaced by the generic message, while answer stays null.
          AIServerPlugin.LOGGER.error(e);
          errorText = errorMessage;
        } finally {
          // Locks the outer instance, the same monitor as the increment in runRequest.
          synchronized (ClaudeCommunicator.this) {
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
    return "api.anthropic.com";
  }
  
  /**
   * Lists the history pairs as user then assistant, then the current request as user, all encoded
   * by enc, with max_tokens fixed at 1024 to cap the reply length. There is no system message, so
   * the list starts with the first user turn.
   */
  public String buildRequestBody(@Nonnull String requestText, @Nonnull List<List<String>> previousConversation) {
    HashMap<String, Object> jsonRequestMap = new HashMap<>();
    
    // Add the (previous conversation + the) current input as the message
    List<HashMap<String, String>> messageList = new ArrayList<>();
    previousConversation.forEach((previousMessage) -> {
      messageList.add(createMessage(enc.encode(previousMessage.get(0)), "user"));
      messageList.add(createMessage(enc.encode(previousMessage.get(1)), "assistant"));
    });
    
    messageList.add(createMessage(enc.encode(requestText), "user"));
    
    jsonRequestMap.put("model", model);
    jsonRequestMap.put("max_tokens", 1024);
    jsonRequestMap.put("messages", messageList);
    
    return new Json().toJson(jsonRequestMap);
  }
  
  /**
   * Builds one message map from a role and a content; it is static because it uses no instance
   * state.
   */
  private static HashMap<String, String> createMessage(String content, String role) {
    HashMap<String, String> messageMap = new HashMap<>();
    messageMap.put("role", role);
    messageMap.put("content", content);
    return messageMap;
  }
}
