package com.inet.plugin.ai.server.provider.llamacpp;

import com.inet.plugin.ai.server.provider.chatgpt.ChatGptCommunicator;

/**
 * AI provider that talks to llama.cpp servers.
 * 
 */
public class LlamaCppProvider extends ChatGptCommunicator {

    private final String endpointUrl;

    /**
     * @param endpointUrl the address where the communication server is hosted
     * @param model the model to request
     * @param timeout the timeout for requests
     */
    public LlamaCppProvider(String endpointUrl, String model, long timeout) {
        // The first three constructor arguments are passed as empty strings; only the model and
        // the timeout come from the caller.
        super("", "", "", model, timeout);
        this.endpointUrl = endpointUrl;
    }

    @Override
    protected String getUrl() {
        // The endpoint is used exactly as given. No path is appended, so the caller must pass the
        // full completions URL.
        return endpointUrl;
    }
}
