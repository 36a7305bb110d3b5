package com.inet.plugin.ai.gemini;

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
import java.util.Scanner;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Class to handle communications with Gemini's REST API
 */
public class GeminiCommunicator implements Communicator {

  /**
   * Generic error message shown to the user when a request fails.
   */
  private static final String errorMessage = AIServerPlugin.MSG.getMsg("error");

  private final String baseUrl;
  private final String model;

  /**
   * Kept encrypted and decrypted again on each request.
   */
  private final String encryptedApiKey;

  private final String logSource;
  private TextEncoder promptEncoder = new TextEncoder();

  /**
   * Raised before a request is queued and lowered in its finally block, so it counts requests
   * queued but not yet finished.
   */
  private volatile int pendingRequests = 0;

  public GeminiCommunicator(String baseUrl, String model, String encryptedApiKey, String logSource) {
    // The model name is appended directly, so a custom base URL must end with "/" like the
    // default.
    this.baseUrl = baseUrl == null ? "https://generativelanguage.googleapis.com/v1beta/models/" : baseUrl;
    this.model = model == null ? "gemini-pro" : model;
    this.encryptedApiKey = encryptedApiKey;
    this.logSource = logSource;
  }


  /**
   * Gemini API key. Gets automatically decrypted based on the configuration.
   * @return Returns the decrypted API key.
   */
  protected String getApiKey() {
    return Encryption.decrypt(encryptedApiKey);
  }

  /**
   * Handles setup and asynchronous execution of a request to Gemini's REST API.
   * @param requestText Request to perform. e.g. GPT please send me 'x'
   * @param responseHandler Handler of performed request's response from GPT.
   */
  @Override
  public void runRequest(@Nonnull String requestText, @Nonnull ResponseHandler responseHandler) {
    runRequest(requestText, responseHandler, new ArrayList<>());
  }

  /**
   * Handles setup and asynchronous execution of a request to Gemini's REST API.
   * @param requestText Request to perform. e.g. GPT please send me 'x'
   * @param responseHandler Handler of performed request's response from GPT.
   * @param previousConversation First String of each sub array is the user's request, and second String is the GPT's response
   */
  @Override
  public void runRequest(@Nonnull String requestText, @Nonnull ResponseHandler responseHandler, @Nonnull List<List<String>> previousConversation) {
    // Read on the calling thread, before the work moves to the pool, so the event log gets the
    // calling user.
    UserAccount finalUserAccount = UserManager.getInstance().getCurrentUserAccount();
    synchronized (this) {
      pendingRequests += 1;
    }
    // runRequest returns at once; the handler is called later from a common pool thread.
    ForkJoinPool.commonPool().execute(new Runnable() {
      @Override
      @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "any model in this url is ok")
      public void run() {
        String message = null;
        // Shadows the static generic text. It stays null on success and gets that text on any
        // failure.
        String errorMessage = null;

        // open a connection to geminis API endpoint and provide the complete url with api key
        try {
          // The key travels as a query parameter. With the defaults the URL is
          // ".../models/gemini-pro:generateContent?key=<decrypted key>".
          HttpURLConnection con = (HttpURLConnection) (new URL(GeminiCommunicator.this.baseUrl + GeminiCommunicator.this.model + ":generateContent?key=" + getApiKey())).openConnection();
          con.setRequestMethod("POST");
          con.setRequestProperty("Content-Type", "application/json");
          con.setDoOutput(true);

          String jsonInputString = buildRequestBody(requestText, previousConversation);

          // write the request body
          try (OutputStream os = con.getOutputStream()) {
            byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
          }

          StringBuilder log = new StringBuilder(requestText);

          // Logged after the body is sent. The token estimate uses only requestText, not the
          // earlier conversation.
          GptEventType.Query.logEvent(finalUserAccount, log.toString(), GeminiCommunicator.this.logSource);
          // we should get a JSON response; parse it and extract the answer
          try (Scanner scanner = new Scanner(con.getInputStream(), StandardCharsets.UTF_8.name())) {
            // The "\\A" delimiter makes next() return the whole stream as one token.
            String rawResponse = scanner.useDelimiter("\\A").next();
            // Takes the text of the first part of the first candidate. A missing key, empty list
            // or wrong type throws and ends in the generic error below.
            message = (String)((HashMap) ((List) ((HashMap) ((HashMap) ((List) ((HashMap) new Json().fromJson(rawResponse, HashMap.class))
                                                                                                   .get("candidates"))
                                                     .get(0))
                                               .get("content")).get("parts")).get(0)).get("text");
          }
        } catch (Exception ex) {
          // log the exception and show a generic error message instead
          AIServerPlugin.LOGGER.error(ex);
          errorMessage = GeminiCommunicator.errorMessage;
        } finally {
          // In finally, so the count also drops when the request fails.
          synchronized (GeminiCommunicator.this) {
            pendingRequests -= 1;
          }
        }
        // The handler is called exactly once per request, with either message or errorMessage set.
        // It runs outside the try, so its own exceptions are not caught here.
        responseHandler.handle(new AIResponse(message, errorMessage));
      }
    });
  }


  /**
   * Populates JSON request body before performing a request to Gemini
   * @param requestText The request to perform. e.g. GPT please send me 'x'
   * @param previousConversation Conversation list, where the array index '0' is the user request and index '1' is GPT's response
   * @return Returns a parsable JSON string.
   */
  public String buildRequestBody(@Nonnull String requestText, @Nonnull List<List<String>> previousConversation) {
    HashMap jsonSerializeObject = new HashMap();
    List contents = new ArrayList();

    // Each pair becomes a "user" turn followed by a "model" turn. Every inner list needs at least
    // two entries. The new request is added last as a "user" turn.
    previousConversation.forEach((pair) -> {
      contents.add(createContent(promptEncoder.encode(pair.get(0)), "user"));
      contents.add(createContent(promptEncoder.encode(pair.get(1)), "model"));
    });

    contents.add(createContent(promptEncoder.encode(requestText), "user"));
    jsonSerializeObject.put("contents", contents);

    return (new Json()).toJson(jsonSerializeObject);
  }


  /**
   * Builds {"role": role, "parts": [{"text": text}]}.
   */
  private static HashMap<String, Object> createContent(String text, String role) {
    HashMap content = new HashMap();
    List parts = new ArrayList();
    HashMap textPart = new HashMap();

    textPart.put("text", text);
    parts.add(textPart);
    content.put("parts", parts);
    content.put("role", role);

    return content;
  }

}
