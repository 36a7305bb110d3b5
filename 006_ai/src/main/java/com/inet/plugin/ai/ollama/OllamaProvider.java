/*
 * Ollama provider that turns the configured host into a chat completions endpoint URL. It reports
 * its own model instead of the one passed to the superclass.
 */
package com.inet.plugin.ai.ollama;

import com.inet.plugin.ai.chatgpt.ChatGptCommunicator;

import javax.annotation.Nonnull;

/**
 * Ollama provider
 */
public class OllamaProvider extends ChatGptCommunicator {

  private final String endpointUrl;

  private final String model;

  /**
   * @param host     the ollama host
   * @param apiKey   apiKey
   * @param gptModel gptModel
   * @param model    ollama model
   */
  public OllamaProvider( @Nonnull String host, @Nonnull String apiKey, @Nonnull String gptModel,
                         @Nonnull String model ) {
    // The superclass receives gptModel and an empty host, but getEndpointUrl and getModel return
    // this class's values.
    super( "You are a helpful assistant", apiKey, "", gptModel );

    if( host.endsWith( "/" ) ) {
      host = host.substring( 0, host.length() - 1 );
    }
    if( !host.endsWith( "/v1/chat/completions" ) ) {
      host += "/v1/chat/completions";
    }

    this.endpointUrl = host;
    this.model = model;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getEndpointUrl() {
    return endpointUrl;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getModel() {
    return model;
  }
}
