package com.inet.plugin.chatgpt.communicator;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.json.Json;
import com.inet.lib.util.Encryption;
import com.inet.plugin.chatgpt.ChatGPTServerPlugin;
import com.inet.plugin.chatgpt.logging.GptEventType;
import com.inet.plugin.chatgpt.structure.OpenAIStructureProvider;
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

/**
 * Sends chat completion requests to the OpenAI endpoint on the common fork-join pool. Each call
 * reports back to its handler exactly once, with either an answer or an error text.
 */
public class CompletionClient {

    private final static String errorMessage = ChatGPTServerPlugin.MSG.getMsg("error");
    private TextSanitizer sanitizer = new TextSanitizer();

    /**
     * Returns the configured API key of the ChatGPT account.
     * @return the API key
     */
    protected String getApiKey() {
        return Encryption.decrypt(ConfigurationManager.getInstance().getCurrent().get(OpenAIStructureProvider.openAiKey));
    }

    /*
     * Variable for the amount of pending requests.
     */
    private volatile int pendingRequests = 0;

    /**
     * Asks a chat completion request to the OpenAI API and passes the generated answer to the handler.
     * @param requestText the question
     * @param handler the handler that receives the answer
     */
    public void ask(@Nonnull String requestText, @Nonnull ReplyHandler handler) {
        askWithHistory(requestText, handler, new ArrayList<>());
    }

    /**
     * Asks a chat completion request to the OpenAI API and passes the generated answer to the handler.
     * @param requestText the question
     * @param handler the handler that receives the answer
     * @param previousTalk a list of previous questions by the user and their corresponding answers from the model
     */
    public void askWithHistory(
            @Nonnull String requestText,
            @Nonnull ReplyHandler handler,
            @Nonnull List<List<String>> previousTalk) {

        // The user, configuration and key are read on the calling thread, before the work moves to
        // the pool. The request therefore uses what was in effect when it was asked.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        String apiKey = getApiKey();
        // The count goes up before the task is submitted and down in the finally block. It
        // therefore covers the whole time a request is queued or running.
        synchronized (this) {
            pendingRequests++;
        }
        ForkJoinPool.commonPool().execute(() -> {
            String content = null;
            String errormsg = null;
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(System.getProperty("chatgpt.openai.url", "https://api.openai.com/v1/chat/completions")).openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json; utf-8");
                con.setRequestProperty("Authorization", "Bearer " + apiKey);
                con.setDoOutput(true);

                String jsonInputString = buildRequestBody(requestText, previousTalk, current);

                try (OutputStream os = con.getOutputStream()) {
                    byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                // The question and every earlier question and answer are joined with single
                // spaces. The length of this text drives the token estimate in GptEventType. If
                // sending the body fails, this point is never reached and no Query event is
                // logged.
                StringBuilder logtext = new StringBuilder(requestText);
                for (List<String> sav_list : previousTalk) {
                    logtext.append(" " + sav_list.get(0) + " " + sav_list.get(1));
                }
                GptEventType.Query.logEvent(currentUserAccount, logtext.toString());
                try (Scanner scanner = new Scanner(con.getInputStream(), StandardCharsets.UTF_8.name())) {
                    // The "\\A" delimiter only matches at the start of input, so next() returns
                    // the whole body as one token. An empty body makes next() throw, which ends in
                    // the error reply below.
                    String responseJsonString = scanner.useDelimiter("\\A").next();
                    Json json = new Json();
                    HashMap<String, Object> root = json.fromJson(responseJsonString, HashMap.class);
                    // Only the first choice is used. A missing key or an empty choices list throws
                    // and becomes the error reply.
                    List<HashMap<String, Object>> choices = (List<HashMap<String, Object>>) root.get("choices");
                    HashMap<String, Object> choice = choices.get(0);
                    HashMap<String, Object> message = (HashMap<String, Object>) choice.get("message");
                    content = (String) message.get("content");
                }

            } catch (Exception e) {
                // Network failures, HTTP error statuses from getInputStream and parse errors all
                // end here. The handler only gets the generic localized error text.
                HDLogger.error(e);
                errormsg = errorMessage;
                if (con != null) {
                    con.disconnect();
                }
            } finally {
                synchronized (this) {
                    pendingRequests--;
                }
            }
            // The handler runs outside the try block, so its own exceptions are not caught here.
            // The pending count has already been lowered by then.
            handler.handle(new ChatReply(content, errormsg));
        });
    }

    /**
     * Builds the request body in JSON format for the API call to the chat completion endpoint with the specified text.
     * @param text the text for the chat completion request
     * @param previousTalk a list of previous questions by the user and their corresponding answers from the model
     * @param current the current configuration containing model name and system prompt
     * @return the JSON encoded request body as a String
     */
    public String buildRequestBody(@Nonnull String text, @Nonnull List<List<String>> previousTalk, @Nonnull Configuration current) {
        // Messages go in this order: one system message, then a user and an assistant message for
        // each earlier exchange in list order, then the new question. Two earlier exchanges give
        // five messages. Every history entry needs index 0 (question) and index 1 (answer).
        Map<String, Object> rootNode = new HashMap<>();
        rootNode.put("model", current.get(OpenAIStructureProvider.model));

        List<Map<String, Object>> messages = new ArrayList<>();
        Map<String, Object> systemMessage = new HashMap<>();
        systemMessage.put("role", "system");
        systemMessage.put("content", current.get(OpenAIStructureProvider.systemPrompt));
        messages.add(systemMessage);

        if (previousTalk.size() > 0) {
            previousTalk.stream().forEach(sav_list -> {
                Map<String, Object> userMessage = new HashMap<>();
                userMessage.put("role", "user");
                userMessage.put("content", sanitizer.sanitize(sav_list.get(0)));
                messages.add(userMessage);
                Map<String, Object> assistantMessage = new HashMap<>();
                assistantMessage.put("role", "assistant");
                assistantMessage.put("content", sanitizer.sanitize(sav_list.get(1)));
                messages.add(assistantMessage);
            });
        }

        Map<String, Object> userMessage = new HashMap<>();
        userMessage.put("role", "user");
        userMessage.put("content", sanitizer.sanitize(text));
        messages.add(userMessage);

        rootNode.put("messages", messages);

        Json json = new Json();
        return json.toJson(rootNode);
    }
}
