package com.inet.plugin.ai.server.provider.azure;

import com.inet.plugin.ai.server.provider.chatgpt.ChatGptCommunicator;

import java.net.HttpURLConnection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Communicator for a deployment of the Azure OpenAI service: the deployment is part of the URL and the key is sent
 * in the "api-key" header.
 */
public class AzureOpenAiCommunicator extends ChatGptCommunicator
{

    private final String url;

    /**
     * @param endpoint the end point of the Azure resource, e.g. https://name.openai.azure.com
     * @param deployment the name of the deployment, also sent as model
     * @param apiVersion the API version
     * @param systemPrompt the system prompt of the provider
     * @param encryptedApiKey the encrypted API key
     * @param logSource the name under which queries are logged
     * @param maxContentSize the content size limit in tokens, 0 for none
     */
    public AzureOpenAiCommunicator( String endpoint, String deployment, String apiVersion, String systemPrompt, String encryptedApiKey,
                                    String logSource, long maxContentSize )
    {
        super( systemPrompt, deployment, encryptedApiKey, logSource, maxContentSize );
        String base = endpoint.endsWith( "/" ) ? endpoint.substring( 0, endpoint.length() - 1 ) : endpoint;
        this.url = base + "/openai/deployments/" + deployment + "/chat/completions?api-version=" + apiVersion;
    }

    @Override
    protected String getUrl()
    {
        return url;
    }

    @Override
    protected void setAuthHeader( @Nonnull HttpURLConnection conn, @Nullable String apiKey )
    {
        if( apiKey != null && !apiKey.isBlank() )
        {
            conn.setRequestProperty( "api-key", apiKey );
        }
    }
}
