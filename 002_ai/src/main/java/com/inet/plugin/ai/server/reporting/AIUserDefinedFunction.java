package com.inet.plugin.ai.server.reporting;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.structure.AIProviderLookup;
import com.inet.plugin.ai.structure.AiProviderStructureProvider;
import com.inet.report.formula.UserDefinedFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Implementation of the {@link UserDefinedFunction} with the same name.
 *
 */
@InternalApi
public class AIUserDefinedFunction implements UserDefinedFunction {

  /**
   * The reporting config entry.
   */
  private static final ConfigValue<String> providerConfig = new ConfigValue<>(AiProviderStructureProvider.PROVIDERS_KEY);

  private final AIProviderLookup accessor;

  public AIUserDefinedFunction(AIProviderLookup accessor) {
    this.accessor = accessor;
  }

  /**
   * Execute the gpt command with the prompt.
   *
   * @param prompt a string with the text to ask gpt
   * @return the answer from gpt
   */
  public String gpt(String prompt) {
    // getProviderProps throws first if no provider exists at all. This only adds the check for an
    // entry whose "key" is "GPT", and the first such entry wins.
    var map = getProviderProps().stream()
      .filter(props -> "GPT".equals(props.get("key")))
      .findFirst()
      .orElseThrow(() -> new IllegalStateException(AIServerPlugin.MSG.getMsg("reporting.nogpt")));
    return ai(prompt, map.get("displayname"));
  }

  /**
   * Helper method to get all available AI provider configurations for reporting.
   *
   * @return ArrayList of HashMaps, each representing the configuration of an AI provider
   * @throws IllegalStateException if no AI provider has been configured
   */
  private ArrayList<HashMap<String, String>> getProviderProps() {
    var json = accessor.getAllAIProviderProps();

    // Check if we have at least one AI provider configured
    if (json.isEmpty()) {
      throw new IllegalStateException(AIServerPlugin.MSG.getMsg("reporting.noprovider"));
    }

    return json;
  }

  /**
   *  Execute the ai command with the prompt.
   * @param prompt a string with the text to ask for LLM
   * @return The answer from the first available AI Provider.
   */
  public String ai(String prompt) {
    var providerConfigs = getProviderProps();
    // Uses whichever provider comes first in the lookup's list order.
    final String config = providerConfigs.get(0).get("displayname");

    return ai(prompt, config);
  }

  /**
   * Execute the ai command with the prompt.
   *
   * @param prompt a string with the text to ask for LLM
   * @param aiConnectionProvider the name of the AIProvider to call
   * @return The answer from the given AI Provider.
   */
  public String ai(String prompt, String aiConnectionProvider) {
    var config = accessor.getProviderProps(aiConnectionProvider);

    // This reference both holds the answer and serves as the monitor between the caller and the
    // callback.
    AtomicReference<String> responseText = new AtomicReference<>();
    AtomicBoolean done = new AtomicBoolean();
    // The request is asynchronous, so we need to wait for the result
    // A timeout is needed to avoid blocking the calling thread
    synchronized (responseText) {
      // Create the communicator for the configured provider.
      Communicator communicator = accessor.getProviderType(config).createCommunicator(config);
      // Create an AIRequest object and pass it to the communicator's runRequest() method.
      var request = new AIRequest("reporting", prompt, (response) -> {
        // Errors are only logged. The caller then gets null, the same result as a timeout.
        if (response.getErrorText() != null) {
           AIServerPlugin.LOGGER.error("Error running formula GPT query: " + response.getErrorText());
        } else {
          responseText.set(response.getResponseText());
        }
        // The callback marks completion under the lock before notifying, so a notify that fires
        // before the wait is not lost.
        synchronized (responseText) {
          done.set(true);
          // Wake up the waiting caller.
          responseText.notifyAll();
        }
      }, null, null);
      // Restrict the request to the provided tools.
      request.setLimitedToProvidedTools(true);
      communicator.runRequest(request);

      // The wait is repeated until the callback ran. A timeout leaves the value unset, and null is
      // returned.
      try {
        // Wait for up to 20 seconds for the response text to be available.
        long deadline = System.currentTimeMillis() + 20000;
        long remaining = 20000;
        while (!done.get() && remaining > 0) {
          responseText.wait(remaining);
          remaining = deadline - System.currentTimeMillis();
        }
        if (responseText.get() == null) {
          AIServerPlugin.LOGGER.warn("Formula GPT query result not set.");
        }
        return responseText.get();
      } catch (InterruptedException e1) {
        AIServerPlugin.LOGGER.warn(e1);
        Thread.currentThread().interrupt();
      }
    }
    // Reached only after an interruption. Like a timeout, it yields null.
    return null;
  }

}
