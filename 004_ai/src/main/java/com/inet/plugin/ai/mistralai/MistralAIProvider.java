/*
 * Keeps all behaviour of the inherited communicator and changes only the host it contacts; the
 * constructor passes its arguments to the superclass unchanged.
 */
package com.inet.plugin.ai.mistralai;

import com.inet.plugin.ai.chatgpt.ChatGptCommunicator;

/**
 * Provider for Mistral AI.
 */
public class MistralAIProvider extends ChatGptCommunicator {

    public MistralAIProvider( String apiKey, String model, String systemPrompt, String queryLabel ) {
        super( apiKey, model, systemPrompt, queryLabel );
    }

    @Override
    protected String getHost() {
        return "api.mistral.ai";
    }
}
