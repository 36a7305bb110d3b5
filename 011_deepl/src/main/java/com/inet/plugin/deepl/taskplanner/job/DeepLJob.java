/*
 * Runs one DeepL translation as a task planner job: the constructor reads the request text and the
 * target language from the job definition, and run passes them to the communicator, which answers
 * through a callback. run turns that asynchronous reply into a synchronous result by waiting on a
 * shared monitor for up to ten seconds. It then throws on a timeout or a reported error, or
 * returns the translated text under the key deepljob.response.
 */
package com.inet.plugin.deepl.taskplanner.job;

import com.inet.plugin.deepl.communicator.DeepLCommunicator;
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

/**
 * Job that sends the configured request with the target language to DeepL and returns the response.
 */
public class DeepLJob extends Job
{

  private final String request;

  private final String targetLang;

  private DeepLCommunicator communicator;

  /**
   * Monitor shared by run and the reply callback; the callback stores its results and calls notify
   * while holding it.
   */
  private Object lock = new Object();

  /**
   * @param definition
   *          the job definition with the request and the target language
   * @param communicator
   *          the communicator used for the DeepL requests
   */
  public DeepLJob( JobDefinition definition, DeepLCommunicator communicator )
  {
    super( null );
    // Absent properties fall back to an empty string, so request and targetLang are never null
    // here.
    this.request = (String) definition.getProperties().getOrDefault( ( "PROPERTY_REQUEST" ), "" );
    this.targetLang = (String) definition.getProperties().getOrDefault( ( "deepljob.targetlang" ), "" );
    this.communicator = communicator;
  }

  @Override
  protected JobResultContainer run() throws TaskExecutionException
  {

    synchronized ( lock )
    {
      AtomicReference<String> response = new AtomicReference<>();
      AtomicReference<String> error = new AtomicReference<>();
      AtomicBoolean done = new AtomicBoolean();
      communicator.translate( request, targetLang, ( r ) -> {
        // If the callback runs on another thread, it blocks here until run's wait releases the
        // monitor, so its notify cannot arrive before run is waiting.
        synchronized ( lock )
        {
          try
          {
            error.set( r.getError() );
            response.set( r.getText() );
            done.set( true );
          }
          finally
          {
            lock.notify();
          }
        }
      } );

      // wait for result or timeout at 10 seconds
      try
      {
        lock.wait( 10000 );
      }
      catch ( InterruptedException e )
      {
        throw new TaskExecutionException( e );
      }

      // wait also returns once the ten seconds pass without any notify, so the done flag is what
      // tells a reply apart from a timeout.
      if ( !done.get() )
      {
        // no result arrived within the waiting time
        throw new TaskExecutionException( -1, "DeepL request timed out", new TimeoutException(), new Object[0] );
      }

      if ( error.get() != null )
      {
        // error occurred while requesting
        throw new TaskExecutionException( -1, error.get(), new IllegalArgumentException(), new Object[0] );
      }

      Map<String, Object> results = new HashMap<>();
      results.put( "deepljob.response", response.get() );
      return new ResultContainer( new ArrayList<>(), results );
    }
  }

  /**
   * Always false, which matches the empty condition list the factory declares for this job.
   */
  @Override
  protected boolean evaluateCondition( ConditionDefinition conditionDefinition )
  {
    return false;
  }

}
