/*
 * Points a ChatGPT-style communicator at a configurable base URL and hands it the stored API key
 * decrypted on each call. The base URL is kept with one trailing slash removed.
 */
package com.inet.plugin.ai.custom;

import com.inet.lib.util.Encryption;
import com.inet.plugin.ai.chatgpt.ChatGptCommunicator;

import javax.annotation.Nonnull;

public class CustomCommunicator extends ChatGptCommunicator {

    private final String baseUrl;

    private final String encryptedApiKey;

    public CustomCommunicator(@Nonnull String baseUrl, @Nonnull String url, @Nonnull String model, @Nonnull String encryptedApiKey, @Nonnull String source) {
        super(url, model, encryptedApiKey, source);
        this.encryptedApiKey = encryptedApiKey;
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    @Override
    protected String getBaseUrl() {
        return baseUrl;
    }

    @Override
    protected String getApiKey() {
        return Encryption.decrypt(encryptedApiKey);
    }
}
