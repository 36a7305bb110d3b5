package com.inet.plugin.ai.server.provider.custom;

import com.inet.lib.util.Encryption;
import com.inet.plugin.ai.server.provider.chatgpt.ChatGptCommunicator;

import javax.annotation.Nonnull;

/**
 * Provider for a custom endpoint that uses the ChatGPT API.
 */
public class CustomCommunicator extends ChatGptCommunicator {
  private final String baseUrl;
  private final String encryptedApiKey2;

  /**
   * Constructor.
   * @param baseUrl custom baseUrl
   * @param model GPT model to be used
   * @param encryptedApiKeyLLM encrypted API key to be used
   * @param encryptedApiKey encrypted API key to be used
   * @param logSource query source
   * @param contentSizeLimit content size limit
   */
  public CustomCommunicator(@Nonnull String baseUrl,
                        @Nonnull String model,
                        @Nonnull String encryptedApiKeyLLM,
                        @Nonnull String encryptedApiKey,
                        @Nonnull String logSource,
                        long contentSizeLimit) {
    super(model, encryptedApiKeyLLM, encryptedApiKey, logSource, contentSizeLimit);
    this.encryptedApiKey2 = encryptedApiKey;
    String baseUrlLocal = baseUrl;
    if (baseUrlLocal.endsWith("/")) {
      baseUrlLocal = baseUrlLocal.substring(0, baseUrlLocal.length() - 1);
    }
    this.baseUrl = baseUrlLocal;
  }

  @Override
  protected String getUrl() {
    return this.baseUrl;
  }

  @Override
  protected String getApiKey() {
    // This decrypts the last key argument (encryptedApiKey), not encryptedApiKeyLLM.
    return Encryption.decrypt(encryptedApiKey2);
  }
}
