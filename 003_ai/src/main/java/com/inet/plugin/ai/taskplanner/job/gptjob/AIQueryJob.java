/*
 * Runs one task-planner job step that sends the stored request text to an AI provider and returns
 * the reply both as a plain-text result and as the context value "aiquery.response". The
 * constructor reads the request and connection name from the job definition. run picks a provider,
 * sends the request asynchronously and blocks on the shared lock until the callback stores the
 * reply and error or a minute passes. The callback also sets the success flag that
 * evaluateCondition later compares with the configured SuccessCondition.
 */
package com.inet.plugin.ai.taskplanner.job.gptjob;

import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.core.AIChatClient;
import com.inet.plugin.ai.structure.AIProvider;
import com.inet.plugin.ai.structure.AIProviderRegistry;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.StringTextResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Executes the configured question against an AI provider.
 */
public class AIQueryJob extends Job {

  private final String request;

  /**
   * Guards succeeded and links the wait in run with the notify in the response callback.
   */
  private Object lock = new Object();

  private boolean succeeded = false;
  private final String connectionName;
  private final AIProviderRegistry structure;

  /**
   * @param jobDefinition the job definition with all stored properties
   */
  public AIQueryJob(JobDefinition jobDefinition, AIProviderRegistry structure) {
    super(jobDefinition.getCondition());
    request = jobDefinition.getProperties().getOrDefault(AIQueryJobFactory.PROPERTY_REQUEST, "");
    // Stays null when no connection was chosen, which makes run fall back to the first registered
    // provider.
    connectionName = jobDefinition.getProperties().get("AI_CONNECTION");
    this.structure = structure;
  }

  @Override
  protected JobResultContainer run() throws TaskExecutionException {

    synchronized (lock) {
      AtomicReference<String> replyAtomic = new AtomicReference<>();
      AtomicReference<String> errorAtomic = new AtomicReference<>();
      // Use the configured connection, or the first registered AI provider if none is set.
      ArrayList<AIProvider> predefinedProviders = structure.getProviders();
      if (predefinedProviders.isEmpty()) {
        throw new TaskExecutionException(new IllegalStateException(AIServerPlugin.MSG.getMsg("reporting.noprovider")));
      }

      AIChatClient response;
      try {
        // Any exception from the provider lookup or from client creation is wrapped in a
        // TaskExecutionException.
        AIProvider aiProvider = this.connectionName == null ? predefinedProviders.get(0) : structure.findProvider(connectionName);
        response = AIChatClient.create(aiProvider);
      } catch (Exception e) {
        throw new TaskExecutionException(e);
      }


      response.sendRequest(request, (aiResponse) -> {
        // If the callback runs on another thread, it blocks here until run enters wait, because
        // wait releases the lock.
        synchronized (lock) {
          try {
            String error = aiResponse.getError();
            String response2 = aiResponse.getResponse();
            // For example, error "" with reply "Hi" gives true, while error null with reply ""
            // gives false.
            succeeded = (error == null || error.length() == 0) && response2 != null && !response2.isEmpty();
            errorAtomic.set(error);
            replyAtomic.set(response2);
          } finally {
            lock.notify();
          }
        }
      });

      // wait for the response with a maximum wait time of a minute.
      try {
        // Returns on notify, on timeout or on a spurious wakeup; the null check on the reply below
        // catches the timeout case.
        lock.wait(60 * 1000);
      } catch (InterruptedException e) {
        throw new TaskExecutionException(e);
      }

      // The error is checked first, so a non-empty error fails the job even when a reply also
      // arrived.
      if (errorAtomic.get() != null && !errorAtomic.get().isEmpty()) {
        throw new TaskExecutionException(-1, errorAtomic.get(), new IllegalArgumentException());
      }
      if (replyAtomic.get() == null) {
        throw new TaskExecutionException(-1, AIServerPlugin.MSG.getMsg("ai.timeout"), new IllegalStateException());
      }

      Map<String, String> contextValues = new HashMap<>();
      contextValues.put("aiquery.response", replyAtomic.get());

      StringTextResult stringTextResult = new StringTextResult(replyAtomic.get(), "text/plain; charset=utf-8");
      List<Result> results = new ArrayList<>();
      results.add(stringTextResult);
      return new ResultContainer(results, contextValues);
    }
  }

  @Override
  protected boolean evaluateCondition(ConditionDefinition jobDefinition) {
    // A missing SuccessCondition parses as false, so the condition then holds only when succeeded
    // is false.
    return Boolean.valueOf(jobDefinition.getProperty("SuccessCondition")) == succeeded;
  }
}
