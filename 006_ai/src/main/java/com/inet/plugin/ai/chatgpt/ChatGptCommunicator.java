package com.inet.plugin.ai.chatgpt;

import com.inet.lib.json.Json;
import com.inet.lib.util.Encryption;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ResponseHandler;
import com.inet.plugin.ai.core.TextSanitizer;
import com.inet.plugin.ai.logging.QueryLogging;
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
 * Communicator implementation for ChatGPT
 */
public class ChatGptCommunicator implements Communicator {

	/** Localized fallback message when no response is given */
	private static final String errorMessage = AIServerPlugin.MSG.getMsg("error");

	/** Request format configuration: system-prompt (null === "") */
	private final String systemPrompt;

	/** Request format configuration: ChatGPT model to use (null === "gpt-3.5-turbo") */
	private final String model;

	/**
	 * The encrypted API key used to communicate with the ChatGPT API.
	 */
	private final String encryptedApiKey;

	/** The log key to associate log entries with */
	private final String logKey;

	/** Sanitizer to clean all strings for requests and responses */
	private TextSanitizer sanitizer = new TextSanitizer();

	/**
	 * Number of currently running requests.
	 */
	private volatile int activeRequests = 0;

	/**
	 * Creates a new instance.
	 *
	 * @param systemPrompt    initial system-prompt for conversation with ChatGPT
	 * @param model           the model configuration used by ChatGPT
	 * @param encryptedApiKey the API key for authorization
	 * @param logKey         the log key for usage statistics
	 */
	public ChatGptCommunicator(String systemPrompt, String model, String encryptedApiKey, String logKey) {
		// both configurations values may be null
		this.systemPrompt = systemPrompt == null ? "" : systemPrompt;
		// A null model falls back to this default. An empty string is kept as given.
		this.model = model == null ? "gpt-3.5-turbo" : model;
		this.encryptedApiKey = encryptedApiKey;
		this.logKey = logKey;
	}

	/**
	 * Decrypts the API key for use in requests
	 *
	 * @return the decrypted API key
	 */
	protected String decryptApiKey() {
		// The key is decrypted on every call, so only the encrypted form is held in the field.
		return Encryption.decrypt(encryptedApiKey);
	}

	@Override
	public void runRequest(@Nonnull String requestText, @Nonnull ResponseHandler handler) {
		this.runRequest(requestText, handler, new ArrayList<>());
	}

	@Override
	public void runRequest(@Nonnull final String requestText, @Nonnull final ResponseHandler handler,
			@Nonnull List<List<String>> previousConversation)  {
		// The user and the key are captured on the calling thread, so the background task logs the
		// user who started the request.
		final UserAccount activeUser = UserManager.getInstance().getCurrentUserAccount();
		final String apiKey = decryptApiKey();
		// The counter rises before submission and drops in the finally block below. It therefore
		// counts requests that are submitted but not yet finished.
		synchronized (this) {
			activeRequests++;
		}

		// execute the asynchronous request in background
		ForkJoinPool.commonPool().execute(new Runnable() {
			@SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "host is not ever set by user")
			@Override
			public void run() {
				String response = null;
				String errorResponse = null;
				try {
					// set up the connection
					URL url = new URL("https://" + getHost() + "/v1/chat/completions");
					HttpURLConnection connection = (HttpURLConnection)url.openConnection();
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/json");
					connection.setRequestProperty("Authorization", "Bearer " + apiKey);
					connection.setDoOutput(true);

					// request data
					String jsonInputString = buildRequestJson(requestText, previousConversation);

					// write the request body
					try (OutputStream os = connection.getOutputStream()) {
						byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
						os.write(input, 0, input.length);
					}

					// log the request including the previous conversation
					StringBuilder requestStringBuilder = new StringBuilder(requestText);
					// Each pair is appended after the request, separated by spaces. For example,
					// "hi" with the pair ["a","b"] is logged as "hi a b". Logging happens after
					// the body is sent and before the response is read, so failed responses are
					// still logged.
					for (List<String> responsePair : previousConversation) {
						requestStringBuilder.append(" " + responsePair.get(0) + " " + responsePair.get(1));
					}
					QueryLogging.Query.log(activeUser, requestStringBuilder.toString(), logKey);

					// read the response
					try (Scanner scanner = new Scanner(connection.getInputStream(), StandardCharsets.UTF_8.name())) {
						// The "\\A" delimiter reads the whole stream as a single token. An empty
						// body makes next() throw, which ends in the catch block below.
						String responseBody = scanner.useDelimiter("\\A").next();
						// inspect fixed structure of the return JSON and extract the content
						response = (String)((HashMap<?, ?>)((HashMap<?, ?>)((List<?>)((HashMap<?, ?>)new Json().fromJson(responseBody,
								HashMap.class)).get("choices")).get(0)).get("message")).get("content");
					}

				} catch (Exception e) {
					// Every failure leaves response null and sets the localized fallback text.
					AIServerPlugin.LOGGER.error(e);
					errorResponse = ChatGptCommunicator.errorMessage;
				} finally {
					synchronized (ChatGptCommunicator.this) {
						activeRequests--;
					}
				}
				// The handler is called exactly once, on the pool thread, outside the try block.
				// An exception it throws is not caught here.
				handler.handle(new AIResponse(response, errorResponse));
			}
		});
	}

	/**
	 * Returns the host of the API; subclasses may return a different host.
	 *
	 * @return the API host
	 */
	protected String getHost() {
		return "api.openai.com";
	}

	/**
	 * Builds the JSON for this move-based conversations.
	 * 
	 * @param currentRequest       the text for the current move that the user is
	 *                             making
	 * @param previousConversation the previous conversation, which will set context
	 *                             for ChatGPT
	 * @return a JSON string to be sent as the request
	 */
	public String buildRequestJson(@Nonnull String currentRequest, @Nonnull List<List<String>> previousConversation) {
		// structure for json
		HashMap<String, Object> requestMap = new HashMap<>();
		requestMap.put("model", model);

		// list of messages begins with a system message
		List<Object> messages = new ArrayList<>();

		// start off with the system message
		HashMap<String, String> systemRequestMsg = new HashMap<>();
		// The system message always comes first, even when the prompt is empty.
		systemRequestMsg.put("role", "system");
		systemRequestMsg.put("content", systemPrompt);
		messages.add(systemRequestMsg);

		// add previous conversation, if necessary
		if (previousConversation.size() > 0) {
			// Each inner list is read as index 0 for user input and index 1 for the assistant
			// reply. A list with fewer than two elements throws.
			previousConversation.stream().forEach(pair -> {

				// user input
				HashMap<String, Object> requestMsg = new HashMap<>();
				requestMsg.put("role", "user");
				requestMsg.put("content", sanitizer.sanitize(pair.get(0)));
				messages.add(requestMsg);

				// GPT response
				HashMap<String, Object> responseMsg = new HashMap<>();
				responseMsg.put("role", "assistant");
				responseMsg.put("content", sanitizer.sanitize(pair.get(1)));
				messages.add(responseMsg);

			});
		}

		// add the current request as the last message
		HashMap<String, Object> userRequestMsg = new HashMap<>();
		userRequestMsg.put("role", "user");
		// The current request is always the last message. The text sent is sanitized, while the
		// text logged in runRequest is the raw request.
		userRequestMsg.put("content", sanitizer.sanitize(currentRequest));
		messages.add(userRequestMsg);

		// the message list
		requestMap.put("messages", messages);

		return new Json().toJson(requestMap);
	}
}
