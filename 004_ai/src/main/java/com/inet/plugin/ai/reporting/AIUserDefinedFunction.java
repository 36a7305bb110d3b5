package com.inet.plugin.ai.reporting;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.structure.AIConfigKeys;
import com.inet.plugin.ai.structure.AIProviderAccessor;
import com.inet.report.formula.UserDefinedFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class for defining custom Reporting formulas
 */
@InternalApi
public class AIUserDefinedFunction implements UserDefinedFunction
{
    private static final ConfigValue<String> providerKeyConfig = new ConfigValue<>( AIConfigKeys.PROVIDER_KEY );

    private final AIProviderAccessor accessor;

    /**
     * @param accessor see {@link AIProviderAccessor}
     */
    public AIUserDefinedFunction( AIProviderAccessor accessor )
    {
        this.accessor = accessor;
    }

    /**
     * Run the query against the first provider with the key "GPT".
     * @param query the query text
     * @return the AI response
     */
    public String gpt( String query )
    {
        // Selects by the "key" entry but passes on the display name, because ai(String, String)
        // looks providers up by display name.
        HashMap<String, String> defaultProvider = getProviders().stream().filter( p -> "GPT".equals( p.get( "key" ) ) ).findFirst()
                .orElseThrow( () -> new IllegalStateException( AIServerPlugin.MSG.getMsg( "reporting.nogpt" ) ) );
        return ai( query, defaultProvider.get("displayname") );
    }

    /**
     * @return the list of providers
     */
    private ArrayList<HashMap<String, String>> getProviders()
    {
        ArrayList<HashMap<String, String>> providers = accessor.getProviderList();
        // With no provider configured, the formula fails with a localized message instead of
        // returning null.
        if( providers.isEmpty() )
        {
            throw new IllegalStateException( AIServerPlugin.MSG.getMsg( "reporting.noprovider" ) );
        }
        return providers;
    }

    /**
     * Use the first listed provider of the options and run the request against it.
     *
     * @param query the query text
     * @return the AI response
     */
    public String ai( String query )
    {
        // Just get the first provider available
        return ai( query, getProviders().get( 0 ).get( "displayname" ) );
    }

    /**
     * @param query the query text
     * @param aiConnectionProvider the display name of the provider to use
     * @return the AI response
     */
    public String ai( String query, String aiConnectionProvider )
    {
        HashMap<String, String> provider = accessor.getProviderConfig( aiConnectionProvider );
        AtomicReference<String> ref = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();

        // The callback marks completion under the lock before notifying, so a very fast response
        // is not missed.
        synchronized( ref )
        {
            Communicator communicator = accessor.getProvider( provider ).createCommunicator( provider );
            communicator.runRequest( query, response -> {
                if( response.getErrorText() != null )
                {
                    AIServerPlugin.LOGGER.error( "Error running formula GPT query: " + response.getErrorText() );
                } else
                {
                    ref.set( response.getResponseText() );
                }

                // Notify caller that we're done.
                synchronized( ref )
                {
                    done.set( true );
                    ref.notifyAll();
                }
            } );

            // Waits at most 20 seconds. On timeout or on a provider error the result stays null,
            // and that null is returned to the formula.
            try
            {
                // Wait for the request to finish.
                long deadline = System.currentTimeMillis() + 20000;
                long remaining = 20000;
                while( !done.get() && remaining > 0 )
                {
                    ref.wait( remaining );
                    remaining = deadline - System.currentTimeMillis();
                }
                if( ref.get() == null )
                {
                    AIServerPlugin.LOGGER.warn( "Formula GPT query result not set." );
                }
                return ref.get();
            } catch( InterruptedException ex )
            {
                AIServerPlugin.LOGGER.warn( ex );
                Thread.currentThread().interrupt();
                // An interrupt returns an empty string, unlike the null from a timeout or error.
                return "";
            }
        }

    }
}
