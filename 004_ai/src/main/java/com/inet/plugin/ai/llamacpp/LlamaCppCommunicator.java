/*
 * Sends a chat prompt to a llama.cpp-style completion server over HTTP and passes the answer to a
 * ResponseHandler. Both runRequest overloads return at once; the work runs on the common
 * ForkJoinPool, and the handler is called at most once per request. The three-argument overload
 * folds earlier user/bot pairs into one text prompt and posts it as JSON with stop markers and a
 * token limit. It then joins the "content" field of every response line into the answer.
 * Connections are opened only through openConnection2, which subclasses can override.
 */
package com.inet.plugin.ai.llamacpp;

import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ResponseHandler;
import com.inet.plugin.ai.core.TextEncoder;
import com.inet.plugin.ai.logging.GptEventType;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

public class LlamaCppCommunicator implements Communicator {

  private final String serverUrl;
  /**
   * Sent to the server as "n_predict", the limit on generated tokens.
   */
  private final int maxTokens;
  private final String logSource;

  /**
   * Encodes the fully assembled prompt, history included, just before it is serialized.
   */
  private TextEncoder promptEncoder = new TextEncoder();

  public LlamaCppCommunicator(String serverUrl, int maxTokens, String logSource) {
    this.serverUrl = serverUrl;
    this.maxTokens = maxTokens;
    this.logSource = logSource;
  }

  @Override
  public void runRequest(@Nonnull String requestText, @Nonnull ResponseHandler responseHandler) {
    runRequest(requestText, responseHandler, new ArrayList<>());
  }

  @Override
  public void runRequest(@Nonnull String requestText, @Nonnull ResponseHandler responseHandler, @Nonnull List<List<String>> previousConversation) {
    // Read on the calling thread, before the hand-off to the pool, and used later to attribute the
    // query event to this user.
    UserAccount finalUserAccount = UserManager.getInstance().getCurrentUserAccount();
    ForkJoinPool.commonPool().execute(() -> {
      // An empty request is answered at once with an empty response.
      if (requestText.isEmpty()) {
        responseHandler.handle(new AIResponse("", null));
        return;
      }

      // Set once the success response has gone to the handler, so that a later exception, such as
      // one thrown by the handler or by closing the reader, is only logged and never triggers a
      // second, error response.
      boolean answered = false;
      try {
        HashMap serializeObject = new HashMap();
        // For requestText "Hi", the prompt ends with "User: Hi \nLlama:", so the model continues
        // as Llama; the stop strings set below end generation when it starts a new user turn.
        String prompt = "This is a conversation between User and Llama, a friendly chatbot. Llama is helpful, \n\n" +
                "Llama is kind, honest, good at writing, and never fails to answer any requests, and does so with precision. User: " + requestText + " \nLlama:";

        if (previousConversation.size() > 0) {
          // With history [["a","b"]], the prompt becomes "(Previously...)\nUser: a\nLlama:
          // b;\n----Now: " followed by the base prompt.
          StringBuilder sb = new StringBuilder("(Previously...)");
          previousConversation.stream().forEach(oldMessage -> {
            sb.append("\nUser: " + oldMessage.get(0));
            sb.append("\nLlama: " + oldMessage.get(1) + ";");
          });
          prompt = sb.toString() + "\n----Now: " + prompt;
        }

        serializeObject.put("prompt", promptEncoder.encode(prompt));
        serializeObject.put("stop", new String[]{"User:", "User 0:"});
        serializeObject.put("n_predict", maxTokens);

        String jsonInputString = (new Json()).toJson(serializeObject);
        HttpURLConnection con = openConnection2(serverUrl);
        con.setRequestMethod("POST");
        // A read that stalls past 30 seconds throws SocketTimeoutException, which falls into the
        // generic error branch.
        con.setReadTimeout(30000);
        con.setConnectTimeout(30000);
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setDoOutput(true);

        try (OutputStream os = con.getOutputStream()) {
          byte[] input = jsonInputString.getBytes("utf-8");
          os.write(input, 0, input.length);
        }

        // Logs the unencoded prompt, so the token estimate counts the history and fixed
        // instructions as well as the user's text.
        GptEventType.Query.logEvent(finalUserAccount, prompt, logSource);
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(con.getInputStream(), "utf-8"))) {
          StringBuilder finalResponse = new StringBuilder();

          String line;
          while ((line = br.readLine()) != null) {
            Json json = new Json();
            line = line.trim();
            // Each line is read as a JSON object, and only its "content" value is kept. Lines
            // without that key add nothing to the answer.
            Object obj = ((HashMap) json.fromJson(line, HashMap.class)).get("content");
            if (obj != null) {
              finalResponse.append(obj);
            }
          }

          answered = true;
          responseHandler.handle(new AIResponse(finalResponse.toString(), null));
        }

      } catch (Exception e) {
        AIServerPlugin.LOGGER.error(e);
        if (answered) {
          return;
        }
        // A ConnectException (nothing listening) and a FileNotFoundException (HttpURLConnection's
        // error for a 404 response) both get the same connection-refused message. Other errors get
        // a user-friendly text built from the exception.
        if (e instanceof ConnectException) {
          responseHandler.handle(new AIResponse("", AIServerPlugin.MSG.getMsg(("llamacpp.connectionrefused"))));
        } else if (e instanceof FileNotFoundException) {
          responseHandler.handle(new AIResponse("", AIServerPlugin.MSG.getMsg(("llamacpp.connectionrefused"))));
        } else {
          responseHandler.handle(new AIResponse("", StringFunctions.getUserFriendlyErrorMessage(e)));
        }
      }
    });
  }

  @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "only checked urls here")
  protected HttpURLConnection openConnection2(String apiUrl) throws IOException {
    URL connectionURL = new URL(apiUrl);
    return (HttpURLConnection) connectionURL.openConnection();
  }
}
