package com.inet.plugin.ai.server.reporting;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.structure.AIConfigKeys;
import com.inet.plugin.ai.structure.AIConnectionStore;
import com.inet.report.formula.UserDefinedFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Allows running AI request from a formula in the reporting.
 */
@InternalApi
public class AIUserDefinedFunction implements UserDefinedFunction {

  // Config key to select the provider used by this UDF implementation
  private static final ConfigValue<String> providerConfig = new ConfigValue<>(AIConfigKeys.PROVIDERS_KEY);

  private final AIConnectionStore accessor;

  public AIUserDefinedFunction(AIConnectionStore accessor) {
    this.accessor = accessor;
  }

  /**
   * Sends the given question string to GPT and returns the response as string.
   */
  public String gpt(String question) {
    ArrayList<HashMap<String, String>> providerProps = getProviderProps();
    // Uses the first provider whose "key" entry is "GPT" and throws IllegalStateException if there
    // is none.
    String providerDisplayname = providerProps.stream().filter(e -> "GPT".equals(e.get("key"))).findFirst().orElseThrow(
            () -> new IllegalStateException(AIServerPlugin.MSG.getMsg("reporting.nogpt"))).get("displayname");
    return ai(question, providerDisplayname);
  }

  private ArrayList<HashMap<String, String>> getProviderProps() {
    ArrayList<HashMap<String, String>> providerProps = accessor.getAllAIProviderProps();
    // An empty provider list fails here, so callers never index into an empty list.
    if (providerProps.isEmpty()) {
      throw new IllegalStateException(AIServerPlugin.MSG.getMsg("reporting.noprovider"));
    }
    return providerProps;
  }

  /**
   * Sends the given question string to the first configured provider and returns the response as string.
   */
  public String ai(String question) {
    ArrayList<HashMap<String, String>> providerProps = getProviderProps();
    // The first configured provider in the connection store's order is used.
    HashMap<String, String> providerProp = providerProps.get(0);
    return ai(question, providerProp.get("displayname"));
  }

  /**
   * Sends the given question string to the given provider and returns the response as string.
   */
  public String ai(String question, String aiConnectionProvider) {
    HashMap<String, String> props = accessor.getAIProviderProps(aiConnectionProvider);
    // Use an atomic reference so the response can be placed by the lambda method when the response is generated.
    AtomicReference<String> result = new AtomicReference<>();
    AtomicBoolean done = new AtomicBoolean();
    // The callback marks completion under the lock before notifying, so a notify that fires before
    // the wait is not lost.
    synchronized (result) {
      Communicator communicator = accessor.getAIProvider(props).createCommunicator(props);
      AIRequest request = new AIRequest("reporting", question, response -> {
        if (response.getErrorText() != null) {
          AIServerPlugin.LOGGER.error("Error running formula GPT query: " + response.getErrorText());
        } else {
          result.set(response.getResponseText());
        }
        synchronized (result) {
          done.set(true);
          result.notifyAll();
        }
      }, null, null);
      request.setLimitedToProvidedTools(true);
      communicator.runRequest(request);
      try {
        // Waits at most 20 seconds. On timeout or a provider error the result stays null and null
        // is returned.
        long deadline = System.currentTimeMillis() + 20000;
        long remaining = 20000;
        while (!done.get() && remaining > 0) {
          result.wait(remaining);
          remaining = deadline - System.currentTimeMillis();
        }
        if (result.get() == null) {
          AIServerPlugin.LOGGER.warn("Formula GPT query result not set.");
        }
        return result.get();
      } catch (InterruptedException e) {
        AIServerPlugin.LOGGER.warn(e);
        Thread.currentThread().interrupt();
        // An interrupted wait returns an empty string, not null.
        return "";
      }
    }
  }

}
