package com.inet.plugin.ai.reporting;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.structure.AIProviderAccessor;
import com.inet.plugin.ai.structure.AIProviderSettings;
import com.inet.report.formula.UserDefinedFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Formula functions
 */
@InternalApi
public class AIUserDefinedFunction implements UserDefinedFunction {

  private static final ConfigValue<String> providersConfig = new ConfigValue<>( AIProviderSettings.AI_PROVIDERS );

  private final AIProviderAccessor accessor;

  /**
   * @param accessor accessor
   */
  public AIUserDefinedFunction( AIProviderAccessor accessor ) {
    this.accessor = accessor;
  }

  /**
   * Runs the query with the first provider whose key is "GPT".
   *
   * @param query the query
   * @return the response text
   */
  public String gpt( String query ) {
    ArrayList<HashMap<String, String>> aiProviderProps = getAiProviderProps();

    // Selects by the "key" entry, but the query then runs by that provider's display name.
    HashMap<String, String> gptOpt = aiProviderProps.stream()
                                                    .filter( provider -> "GPT".equals( provider.get( "key" ) ) )
                                                    .findFirst()
                                                    .orElseThrow( () -> new IllegalStateException(
                                                      AIServerPlugin.MSG.getMsg( "reporting.nogpt" ) ) );

    return ai( query, gptOpt.get( "displayname" ) );
  }

  private ArrayList<HashMap<String, String>> getAiProviderProps() {
    ArrayList<HashMap<String, String>> aiProviderProps = accessor.getAllAIProviderProps();

    // An empty list fails with a localized message, instead of an index error in ai(query).
    if( aiProviderProps.isEmpty() ) {
      throw new IllegalStateException( AIServerPlugin.MSG.getMsg( "reporting.noprovider" ) );
    }
    return aiProviderProps;
  }

  /**
   * Runs the query with the first configured provider.
   *
   * @param query the query
   * @return the response text
   */
  public String ai( String query ) {
    ArrayList<HashMap<String, String>> aiProviderProps = getAiProviderProps();

    // The first entry is the default. Migrated GPT settings are inserted at index 0.
    return ai( query, aiProviderProps.get( 0 ).get( "displayname" ) );
  }

  /**
   * Runs the query with the given provider and waits up to 20 seconds for the response.
   *
   * @param query                the query
   * @param aiConnectionProvider the display name of the provider
   * @return the response text, null if none was set in time, or an empty string if interrupted
   */
  public String ai( String query, String aiConnectionProvider ) {
    HashMap<String, String> providerProps = accessor.getAIProviderProps( aiConnectionProvider );

    final AtomicReference<String> response = new AtomicReference<>();
    final AtomicBoolean done = new AtomicBoolean();

    // The callback marks completion under the lock before notifying, so a notify that comes before
    // the wait is not lost.
    synchronized( response ) {
      accessor.getAIProvider( providerProps )
              .createCommunicator( providerProps )
        .runRequest( "reporting", query,
                                     r -> {
                                       // On error the reference stays null, so after the notify
                                       // the caller gets null.
                                       if( r.getErrorText() != null ) {
                                         AIServerPlugin.LOGGER.error( "Error running formula GPT query: "
                                                                      + r.getErrorText() );
                                       } else {
                                         response.set( r.getResponseText() );
                                       }
                                       synchronized( response ) {
                                         done.set( true );
                                         response.notifyAll();
                                       }
                                     } );
      try {
        // Returns after the callback ran or after 20 seconds. A null value then means an error or a
        // timeout.
        long deadline = System.currentTimeMillis() + 20_000;
        long remaining = 20_000;
        while( !done.get() && remaining > 0 ) {
          response.wait( remaining );
          remaining = deadline - System.currentTimeMillis();
        }
        if( response.get() == null ) {
          AIServerPlugin.LOGGER.warn( "Formula GPT query result not set." );
        }
        return response.get();
      } catch( InterruptedException e ) {
        AIServerPlugin.LOGGER.warn( e );
        Thread.currentThread().interrupt();
        return "";
      }
    }
  }

}
