package com.inet.plugin.ai.server.jev;

import com.inet.plugin.ai.api.JevProvider;
import com.inet.plugin.ai.typesafe.SystemOneRequest;
import com.inet.plugin.ai.typesafe.SystemOneResponse;
import com.inet.plugin.ai.typesafe.TypeSafeClient;

import javax.annotation.Nonnull;

/**
 * {@link JevProvider} on the {@link TypeSafeClient}. The API key comes from the system property "typesafe.apikey" or
 * the environment variable TYPESAFE_API_KEY; the base URL from the system property "typesafe.baseurl", else from
 * the client's environment variable and default.
 */
public class JevProviderImpl implements JevProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull SystemOneResponse systemOne( @Nonnull SystemOneRequest request )
    {
        String apiKey = System.getProperty( "typesafe.apikey", System.getenv( "TYPESAFE_API_KEY" ) );
        try( TypeSafeClient client = new TypeSafeClient( apiKey, System.getProperty( "typesafe.baseurl" ) ) )
        {
            return client.systemOne( request );
        }
    }
}
