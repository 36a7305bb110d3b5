package com.inet.plugin.ai.server.provider.mistralai;

import com.inet.plugin.ai.server.provider.chatgpt.ChatGptCommunicator;

/**
 * Communicator for the Mistral AI API, which speaks the OpenAI chat completions protocol.
 */
public class MistralAiCommunicator extends ChatGptCommunicator
{

    /**
     * @param systemPrompt the system prompt of the provider
     * @param model the model
     * @param encryptedApiKey the encrypted API key
     * @param logSource the name under which queries are logged
     * @param maxContentSize the content size limit in tokens, 0 for none
     */
    public MistralAiCommunicator( String systemPrompt, String model, String encryptedApiKey, String logSource, long maxContentSize )
    {
        super( systemPrompt, model, encryptedApiKey, logSource, maxContentSize );
    }

    @Override
    protected String getUrl()
    {
        return System.getProperty( "ai.mistral.url", "https://api.mistral.ai" ) + "/v1/chat/completions";
    }
}
