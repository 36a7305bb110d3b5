package com.inet.plugin.ai.mistralai;

import com.inet.plugin.ai.chatgpt.ChatGptCommunicator;

/**
 * MistralAi provider
 */
public class MistralAiProvider extends ChatGptCommunicator {

  /**
   * @param systemPrompt systemPrompt
   * @param apiKey       apiKey
   * @param host         host
   * @param model        model
   */
  public MistralAiProvider( String systemPrompt, String apiKey, String host, String model ) {
    super( systemPrompt, apiKey, host, model );
  }

  /**
   * Always returns the Mistral API host. The host passed to the constructor only reaches super.
   */
  @Override
  protected String getHost() {
    return "api.mistral.ai";
  }
}
