/*
 * Sends one configured text request to an AI provider as a task planner job and turns the reply
 * into a plain-text result plus the "aiquery.response" variable. The constructor reads the request
 * and the optional connection name. run picks the provider, builds a communicator with the enabled
 * tools, and then waits on the shared lock until the asynchronous callback stores the reply or 60
 * seconds pass. The callback also records whether the reply counts as a success, and
 * evaluateCondition later compares that flag with the condition's expected outcome.
 */
package com.inet.plugin.ai.server.taskplanner.job.gptjob;

import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.structure.AIProviderLookup;
import com.inet.plugin.ai.structure.tools.TaskPlannerStructureProvider;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.StringTextResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class AIQueryJob extends Job {

  private final String request;

  /**
   * Monitor shared by run and the response callback: run waits on it, and the callback fills in
   * the result and notifies it, so both must use this same object.
   */
  private Object lock = new Object();

  /**
   * Written only by the callback, so it keeps the previous run's value when no callback arrives
   * before the wait ends.
   */
  private boolean succeeded;

  private final String connectionName;

  private final AIProviderLookup connections;

  /**
   * Creates new instance
   *
   * @param jobDefinition a jobDefinition
   * @param connections the lookup for the configured AI providers
   */
  public AIQueryJob( JobDefinition jobDefinition, AIProviderLookup connections )
  {
    super( jobDefinition.getCondition() );
    // A missing request becomes the empty string rather than null.
    this.request = (String)jobDefinition.getProperties().getOrDefault( "PROPERTY_REQUEST", "" );
    // Null when no connection was chosen, in which case run falls back to the first configured
    // provider.
    this.connectionName = jobDefinition.getProperties().get( "AI_CONNECTION" );
    this.connections = connections;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected JobResultContainer run() throws TaskExecutionException
  {
    synchronized( lock )
    {

      AtomicReference<String> errorResponse = new AtomicReference<>();
      AtomicReference<String> responseText = new AtomicReference<>();

      ArrayList<HashMap<String, String>> providerEntries = connections.getAllAIProviderProps();

      if( providerEntries.isEmpty() )
      {
        throw new TaskExecutionException(
          new IllegalStateException( AIServerPlugin.MSG.getMsg( "reporting.noprovider" ) ) );
      }

      Communicator communicator;
      try
      {
        // With no "AI_CONNECTION" property the first provider entry is used. Otherwise the entry
        // is looked up by the stored name, which the factory fills with a provider display name.
        // Any failure here is rethrown as a task failure.
        HashMap<String, String> properties =
          connectionName == null ? providerEntries.get( 0 ) : connections.getProviderProps( connectionName );
        communicator = connections.getProviderType( properties ).createCommunicator( properties );
      }
      catch( Exception e )
      {
        throw new TaskExecutionException( e );
      }

      // A tool is dropped only when the configuration maps its class name to false; a null
      // configuration, or a class missing from the map, keeps the tool.
      Map<String, Boolean> taskPlannerConfiguredTools = TaskPlannerStructureProvider.taskPlannerConfigKey.getCurrent();
      List<AITool> tools = DynamicExtensionManager.getInstance()
        .get( AITool.class )
        .stream()
        .filter( tool -> taskPlannerConfiguredTools == null || taskPlannerConfiguredTools.getOrDefault(
          tool.getClass().getName(), Boolean.TRUE ) )
        .collect( Collectors.toList() );
      communicator.runRequest( new AIRequest( "taskplanner", request, r ->
      {
        synchronized( lock )
        {
          try
          {
            String error = r.getErrorText();
            String response = r.getResponseText();
            // Success needs a null or empty error and a non-empty response: error "" with response
            // "ok" gives true, while error null with response "" gives false.
            succeeded = ( error == null || error.length() == 0 ) && response != null && !response.isEmpty();
            errorResponse.set( error );
            responseText.set( response );
          }
          finally
          {
            // Notifying in finally wakes the waiting run even if reading the reply throws.
            lock.notify();
          }
        }
      }, null, tools ) );

      try
      {
        // Releases the lock while waiting up to 60000 ms, which lets the callback enter its
        // synchronized block.
        lock.wait( 60000 );
      }
      catch( InterruptedException e )
      {
        throw new TaskExecutionException( e );
      }

      // Any non-empty error text wins over a response.
      if( errorResponse.get() != null && !errorResponse.get().isEmpty() )
      {
        throw new TaskExecutionException( -1, errorResponse.get(), new IllegalArgumentException() );
      }

      // No response text means the callback delivered none within the wait, and this is reported
      // with the timeout message.
      if( responseText.get() == null )
      {
        throw new TaskExecutionException( -1, AIServerPlugin.MSG.getMsg( "ai.timeout" ),
                                          new IllegalStateException() );
      }

      Map<String, String> resultValues = new HashMap<>();
      // This key matches the variable the factory announces as produced.
      resultValues.put( "aiquery.response", responseText.get() );
      StringTextResult result = new StringTextResult( responseText.get(), "text/plain; charset=utf-8" );
      List<StringTextResult> contentProviderResults = new ArrayList<>();
      contentProviderResults.add( result );

      return new ResultContainer( contentProviderResults, resultValues );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean evaluateCondition( ConditionDefinition condition )
  {
    // Holds when the "SuccessCondition" property, parsed as a boolean, equals the last run's
    // outcome. A missing property counts as false.
    return Boolean.valueOf( condition.getProperty( "SuccessCondition" ) ) == succeeded;
  }

}
