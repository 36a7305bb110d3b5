/*
 * Runs a task-planner job that sends one configured request to an AI provider and blocks until the
 * provider's asynchronous callback delivers an answer or the wait ends. The constructor reads the
 * request, connection name and expected format from a copy of the job definition's properties. run
 * picks a provider, builds the prompt with buildSystemPrompt and waits on a lock that the response
 * callback notifies. The callback also sets the succeeded flag, which evaluateCondition compares
 * with the configured SuccessCondition, so conditions only give a useful answer after run has
 * finished.
 */
package com.inet.plugin.ai.server.taskplanner.job.gptjob;

import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.server.taskplanner.TaskPlannerToolUtils;
import com.inet.plugin.ai.structure.AIConnectionStore;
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
 * Job that executes a user-defined AI query.
 * <p>
 * The job runs the configured request with AI providers. The result is available for
 * further jobs in the job chain and as output of the job itself.
 */
public class AIQueryJob extends Job {

  private final String request;

  /**
   * Monitor shared by run and the response callback; the callback must hold this same object to
   * call notify on it.
   */
  private Object lock = new Object();

  /**
   * Written only inside the response callback, so it stays false when no callback arrives, for
   * example after a timeout.
   */
  private boolean succeeded;

  private final String connectionName;

  private final String expectedFormat;

  private final AIConnectionStore connections;

  private final Map<String, String> properties;

  /**
   * Create a new {@link AIQueryJob}.
   *
   * @param jobDefinition definition of the job
   * @param connections the configured AI connections
   */
  public AIQueryJob( JobDefinition jobDefinition, AIConnectionStore connections ) {
    super( jobDefinition.getCondition() );
    // The copy is kept whole because the enabled-tool settings are read from it again in run.
    properties = new HashMap<>( jobDefinition.getProperties() );
    this.request = properties.getOrDefault( "PROPERTY_REQUEST", "" );
    // A null name means the first configured provider is used.
    this.connectionName = properties.get( "AI_CONNECTION" );
    this.expectedFormat = properties.get( "EXPECTED_FORMAT" );
    this.connections = connections;
  }

  @Override
  protected JobResultContainer run() throws TaskExecutionException {
    // Holding the lock before the request is sent means a callback on another thread blocks until
    // run is inside wait, so its notify cannot be lost.
    synchronized (lock) {

      // The references act as holders the lambda can write to, since the lambda can only capture
      // effectively final locals.
      final AtomicReference<String> responseErrorMessageRef = new AtomicReference<>();
      AtomicReference<String> responseTextRef = new AtomicReference<>();

      ArrayList<HashMap<String, String>> allAiProviderProps = connections.getAllAIProviderProps();

      if(allAiProviderProps.isEmpty()) {
        throw new TaskExecutionException(new IllegalStateException(AIServerPlugin.MSG.getMsg("reporting.noprovider")));
      }

      Communicator communicator;
      try {
        // The name is the provider's display name, which is the value the factory's AI_CONNECTION
        // select field stores.
        HashMap<String, String> aiProviderProps = (connectionName==null) ? allAiProviderProps.get(0) : connections.getAIProviderProps( connectionName );
        communicator = connections.getAIProvider( aiProviderProps ).createCommunicator( aiProviderProps );
      } catch ( Exception e ) {
        throw new TaskExecutionException( e );
      }

      List<AITool> tools = TaskPlannerToolUtils.getEnabledToolsForDefaultLocale( properties );

      communicator.runRequest( new AIRequest(
              "taskplanner",
              buildSystemPrompt(),
              ( AIResponse response ) -> {
                synchronized (lock) {
                  try {
                    String responseErrorMessage = response.getErrorText();
                    String responseText = response.getResponseText();
                    // Success needs no error text and a non-empty answer; error "" with text "Hi"
                    // gives true, while error null with text "" gives false.
                    succeeded = (responseErrorMessage == null || responseErrorMessage.length() == 0)
                            && responseText != null && !responseText.isEmpty();
                    responseErrorMessageRef.set( responseErrorMessage );
                    responseTextRef.set( responseText );
                  } finally {
                    lock.notify();
                  }
                }
              }
      ,null, tools) );

      try {
        // Releases the lock while waiting and returns on notify or after 60,000 ms, whichever
        // comes first.
        lock.wait( 60_000 );
      } catch ( InterruptedException e ) {
        throw new TaskExecutionException( e );
      }

      // Any non-empty error text fails the job.
      if ( responseErrorMessageRef.get() != null && !responseErrorMessageRef.get().isEmpty() ) {
        throw new TaskExecutionException( -1, responseErrorMessageRef.get(), new IllegalArgumentException() );
      }

      // A null text covers both a timeout and a callback that carried neither error nor text, and
      // both are reported as a timeout. An empty but non-null text passes both checks and is
      // returned, even though succeeded is false.
      if ( responseTextRef.get() == null ) {
        throw new TaskExecutionException( -1, AIServerPlugin.MSG.getMsg("ai.timeout"), new IllegalStateException() );
      }

      Map<String, String> metaData = new HashMap<>();
      // This key matches the one the factory advertises, so later jobs in the chain can read the
      // answer.
      metaData.put( "aiquery.response", responseTextRef.get() );

      StringTextResult stringTextResult = new StringTextResult( responseTextRef.get(), "text/plain; charset=utf-8" );
      List<Result> resultList = new ArrayList<>();
      resultList.add( stringTextResult );

      return new ResultContainer( resultList, metaData );
    }
  }

  @Override
  protected boolean evaluateCondition( ConditionDefinition conditionDefinition ) {
    // Boolean.valueOf gives false for a missing property, so without SuccessCondition the
    // condition matches only when the job did not succeed.
    return Boolean.valueOf( conditionDefinition.getProperty( "SuccessCondition" ) ) == succeeded;
  }



  /**
   * Builds the final AI request prompt.
   * <p>
   * The user-defined request remains the primary instruction. If an expected format is
   * configured, a technical output format instruction is appended.
   *
   * @return the final AI request prompt
   */
  String buildSystemPrompt() {

    // A null, empty or whitespace-only format returns the user's request unchanged, with no added
    // instructions.
    if ( expectedFormat == null || expectedFormat.trim().isEmpty() ) {
      return request;
    }

    String formatInstruction;

    // Matching is exact and case-sensitive; any other value, including the factory's "plain text"
    // key or "html", falls through to the plain-text instruction.
    switch ( expectedFormat ) {
      case "HTML":
        formatInstruction = "The output must be an HTML fragment only. Do not include Markdown. Do not wrap the HTML in a code block. "
                + "Do not include <!doctype>, <html>, <head>, or <body> unless the user explicitly asked for a full HTML document.";
        break;
      case "Markdown":
        formatInstruction = "The output must be valid Markdown. Do not wrap the answer in a Markdown code block unless the user explicitly asked for a code block.";
        break;
      default:
        formatInstruction = "The output must contain plain text only. Do not use Markdown or HTML.";
        break;
    }

    // The instructions are appended after a "---" separator line, so the user's request stays
    // first in the prompt.
    return request + "\n"
            + "---\n"
            + "You are executing a user-provided AI query.\n\n"
            + "Return only the final result requested by the user.\n\n"
            + "Required output format: " + formatInstruction + "\n\n"
            + "Do not include any introduction, confirmation, explanation, apology, note, label, heading, code fence, or commentary about the format.\n"
            + "Do not say that you will use this format.\n"
            + "Do not describe what you are doing.\n\n"
            + "Language rule:\n"
            + "Preserve the language requested by the user. If the user did not request a language, use the same language as the user's request.";
  }
}
