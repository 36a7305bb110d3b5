package com.inet.plugin.ai.deepseek;

import com.inet.plugin.ai.chatgpt.ChatGptCommunicator;

/**
 * Connect to deepseek AI. This is the same as ChatGPT, only with a different host.
 */
public class DeepSeekCommunicator extends ChatGptCommunicator {

    /**
     * Create a new communicator.
     */
    public DeepSeekCommunicator(String url, String model, String encryptedApiKey, String source) {
        super(url, model, encryptedApiKey, source);
    }

    /**
     * Return the host for the invoking of deepseek AI
     * 
     * @return the host
     */
    @Override
    protected String getHost() {
        // Only the host differs. URL, model, key and source go unchanged to the ChatGPT
        // communicator.
        return "api.deepseek.com";
    }
}
