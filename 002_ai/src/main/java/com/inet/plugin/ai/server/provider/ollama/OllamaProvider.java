package com.inet.plugin.ai.server.provider.ollama;

import javax.annotation.Nonnull;

import com.inet.plugin.ai.server.provider.chatgpt.ChatGptCommunicator;

/**
 * AI Provider that requests to Ollama servers.
 *
 */
public class OllamaProvider extends ChatGptCommunicator {

    private final String endpointUrl;
    private final String model;

    /**
     * @param endpointUrl the address where the communication server is hosted
     * @param apiKey no apikey needed here
     * @param organizationId id of the organization that should be used
     * @param model name of the model that should be requested
     * @param timeout max time out in ms for the request
     */
    public OllamaProvider(@Nonnull String endpointUrl, @Nonnull String apiKey, @Nonnull String organizationId, @Nonnull String model, long timeout) {
        super("You are a helpful assistant", apiKey, "", organizationId, timeout);
        // make sure the URL points to the chat completions endpoint
        if(endpointUrl.endsWith("/")) {
            // Only one trailing slash is removed. For example, "base/" becomes "base", and the
            // next step turns it into "base/v1/chat/completions".
            endpointUrl = endpointUrl.substring(0, endpointUrl.length() - 1 );
        }
        // A URL that already ends with the completions path is kept as is, so passing the full URL
        // never doubles the path.
        if(!endpointUrl.endsWith("/v1/chat/completions")) {
            endpointUrl += "/v1/chat/completions";
        }
        this.endpointUrl = endpointUrl;
        this.model = model;
    }

    @Override
    protected String getCompletionsUrl() {
        return endpointUrl;
    }

    @Override
    protected String getApiKey() {
        return model;
    }
}
