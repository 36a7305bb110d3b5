/*
 * Sends one prompt through a CompletionClient as a task planner job and blocks until the
 * asynchronous reply arrives or a minute passes. The reply callback fills shared holders and the
 * success flag, then notifies on lock. run then either throws or returns the answer under
 * "gptjob.response". evaluateCondition reads success, so it reflects the last finished run.
 */
package com.inet.plugin.chatgpt.taskplanner.job.gptjob;

import com.inet.plugin.chatgpt.communicator.CompletionClient;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class GptJob extends Job {

  private final String request;
  private CompletionClient communicator;

  private Object lock = new Object();
  /**
   * Set by the reply callback: true only when the error is null or empty and the answer is
   * non-empty.
   */
  private boolean success = false;

  public GptJob(JobDefinition definition, CompletionClient communicator ) {
    super(definition.getCondition());
    this.request = definition.getProperties().getOrDefault("PROPERTY_REQUEST", "");
    this.communicator = communicator;
  }

  @Override
  protected JobResultContainer run() throws TaskExecutionException {
    // Calling ask while holding lock means a callback on another thread cannot notify before wait
    // releases the monitor, so the wake-up is not lost.
    synchronized (lock) {

      AtomicReference<String> error = new AtomicReference();
      AtomicReference<String> response = new AtomicReference<String>();
      AtomicBoolean done = new AtomicBoolean();

      communicator.ask(request, (reply) -> {
        synchronized (lock) {
          try {
            String e = reply.getError();
            String r = reply.getAnswer();
            success = (e == null || e.length() == 0) && !(r == null || r.isEmpty());
            error.set(e);
            response.set(r);
            done.set(true);
          } finally {
            lock.notify();
          }
        }
      });

      // Wait at most one minute for the answer
      try {
        lock.wait(60_000);
      } catch (InterruptedException e) {
        throw new TaskExecutionException(e);
      }

      if (!done.get()) {
        // no answer arrived within the waiting time
        throw new TaskExecutionException(-1, "GPT request timed out", new TimeoutException());
      }

      // Only a non-empty error fails the job.
      if (error.get() != null && !error.get().isEmpty()) {
        throw new TaskExecutionException(-1, error.get(), new IllegalArgumentException());
      } else {
        // A reply with no error but an empty answer still returns here, while success stays false.
        Map<String, String> results = new HashMap<>();
        results.put("gptjob.response", response.get());
        return new ResultContainer(new ArrayList<>(), results);
      }

    }
  }

  @Override
  protected boolean evaluateCondition(ConditionDefinition conditionDefinition) {
    // Boolean.valueOf reads a missing property as false, so "true" matches only a successful reply
    // and "false" only an unsuccessful one.
    return Boolean.valueOf(conditionDefinition.getProperty("SuccessCondition")) == success;
  }
}
