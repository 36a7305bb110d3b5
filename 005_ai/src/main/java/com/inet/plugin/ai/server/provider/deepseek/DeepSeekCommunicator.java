package com.inet.plugin.ai.server.provider.deepseek;

import com.inet.plugin.ai.server.provider.chatgpt.ChatGptCommunicator;

/**
 * Communicator for the DeepSeek API, which speaks the OpenAI chat completions protocol.
 */
public class DeepSeekCommunicator extends ChatGptCommunicator
{

    /**
     * @param systemPrompt the system prompt of the provider
     * @param model the model
     * @param encryptedApiKey the encrypted API key
     * @param logSource the name under which queries are logged
     * @param maxContentSize the content size limit in tokens, 0 for none
     */
    public DeepSeekCommunicator( String systemPrompt, String model, String encryptedApiKey, String logSource, long maxContentSize )
    {
        super( systemPrompt, model, encryptedApiKey, logSource, maxContentSize );
    }

    @Override
    protected String getUrl()
    {
        return System.getProperty( "ai.deepseek.url", "https://api.deepseek.com" ) + "/v1/chat/completions";
    }
}
