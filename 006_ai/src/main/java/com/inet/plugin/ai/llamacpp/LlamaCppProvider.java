package com.inet.plugin.ai.llamacpp;

import com.inet.plugin.ai.chatgpt.ChatGptCommunicator;

/**
 * AI provider implementation for a llama.cpp server. Extends {@link ChatGptCommunicator}, overriding
 * the endpoint URL with the configured one.
 */
public class LlamaCppProvider extends ChatGptCommunicator {

  private final String endpointUrl;

  /**
   * @param endpointUrl the URL of the endpoint
   * @param model       the model name
   */
  public LlamaCppProvider( String endpointUrl, String model ) {
    // The system prompt, API key and host are left empty; requests go to the configured endpoint
    // URL instead.
    super( "", "", "", model );
    this.endpointUrl = endpointUrl;
  }

  /**
   * Replaces the URL the base class would build, since no host is passed to super.
   */
  @Override
  protected String getEndpointUrl() {
    return endpointUrl;
  }
}
