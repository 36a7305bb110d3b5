/*
 * Sends a prompt as a JSON POST to a configured URL and passes the collected answer to a
 * ConnectionResultHandler. Each query runs as a task on the common ForkJoinPool, so both query
 * methods return at once and the handler is called later from a pool thread. Earlier question and
 * answer pairs are folded into the prompt text, because the request body carries only the model
 * name and one prompt. Failures never reach the caller; they are logged and turned into an
 * AIResponse with empty text and an error message.
 */
package com.inet.plugin.ai.ollama;

import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.core.AIChatClient;
import com.inet.plugin.ai.core.AIResponse;
import com.inet.plugin.ai.core.ConnectionResultHandler;
import com.inet.plugin.ai.core.PromptEncoder;
import com.inet.plugin.ai.logging.GptEventLogType;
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

public class OllamaProvider implements AIChatClient {
    private final String ollamaURL;
    private final String ollamaModel;
    private final String sourceName;
    private PromptEncoder sanitizer = new PromptEncoder();

    public OllamaProvider(String ollamaURL, String ollamaModel, String sourceName) {
        super();
        this.ollamaURL = ollamaURL;
        this.ollamaModel = ollamaModel;
        this.sourceName = sourceName;
    }

    @Override
    public void query(@Nonnull String prompt, @Nonnull ConnectionResultHandler r) {
        query(prompt, r, new ArrayList<List<String>>());
    }

    @Override
    public void query(@Nonnull String prompt, @Nonnull ConnectionResultHandler r,
                      @Nonnull List<List<String>> previousInteractions) {
        // Read on the calling thread, before the work moves to the pool, and used only for the
        // query log entry.
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        ForkJoinPool.commonPool().execute(() -> {
            // An empty prompt ends the task without calling r, so the handler never hears back for
            // it.
            if (prompt.isEmpty()) {
                return;
            }
            try {
                HashMap<String, String> content = new HashMap<>();
                content.put("model", ollamaModel);
                String modifiedPrompt = prompt;
                // Each history entry supplies element 0 and element 1, and a shorter entry throws
                // inside the task and reaches r as an error message. Example: history
                // [["Hi","Hello"]] and prompt "Next?" give
                // "(Previously...)\nHi\nHello;\n----\n\nNow: Next?", with Hi and Hello already
                // encoded, before the whole text is encoded.
                if (previousInteractions.size() > 0) {
                    StringBuilder sb = new StringBuilder("(Previously...)");
                    previousInteractions.stream().forEach(lis -> {
                        sb.append("\n" + sanitizer.encode(lis.get(0)));
                        sb.append("\n" + sanitizer.encode(lis.get(1)) + ";");
                    });
                    modifiedPrompt = sb.toString() + "\n----\n\nNow: " + modifiedPrompt;
                }
                content.put("prompt", sanitizer.encode(modifiedPrompt));
                String body = new Json().toJson(content);
                HttpURLConnection con = openConnection3(ollamaURL);
                con.setRequestMethod("POST");
                con.setReadTimeout(30 * 1000);
                con.setConnectTimeout(30000);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setDoOutput(true);

                try (OutputStream os = con.getOutputStream()) {
                    byte[] input = body.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                // Logged only after the body is written, so a failure to connect or send leaves no
                // query entry.
                GptEventLogType.Query.log(user, modifiedPrompt, sourceName);

                // Completes the request and reads the status line before the stream is opened; the
                // returned code itself is not checked.
                con.getResponseCode();

                try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine = null;
                    // Each trimmed line is parsed as its own JSON object, and only the "response"
                    // values are concatenated; lines without that key add nothing.
                    while ((responseLine = br.readLine()) != null) {
                        responseLine = responseLine.trim();
                        Object part = ((HashMap<?, ?>)new Json().fromJson(responseLine, HashMap.class))
                                .get("response");
                        if (part != null) {
                            response.append(part);
                        }
                    }
                    r.handle(new AIResponse(response.toString(), null));
                }
            } catch (Exception e) {
                AIServerPlugin.LOGGER.error(e);
                // A refused connection and the FileNotFoundException that HttpURLConnection raises
                // for a missing resource both map to the same localized message naming the model.
                if (e instanceof ConnectException) { // NOSONAR
                    r.handle(new AIResponse("",
                            AIServerPlugin.MSG.getMsg("ollama.connectionrefused", ollamaModel)));
                } else if (e instanceof FileNotFoundException) {
                    r.handle(new AIResponse("",
                            AIServerPlugin.MSG.getMsg("ollama.connectionrefused", ollamaModel)));
                } else {
                    // Any other failure, including a timeout or a JSON parse error on a response
                    // line, is reported through a user-friendly message derived from the
                    // exception.
                    r.handle(new AIResponse("", StringFunctions.getUserFriendlyErrorMessage(e)));
                }
            }
        });
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "only checked urls here")
    protected HttpURLConnection openConnection3(String urlString) throws IOException {
        return (HttpURLConnection)new URL(urlString).openConnection();
    }

}
