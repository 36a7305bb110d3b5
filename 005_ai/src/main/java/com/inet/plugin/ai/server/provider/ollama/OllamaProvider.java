package com.inet.plugin.ai.server.provider.ollama;

import com.inet.plugin.ai.server.provider.chatgpt.ChatGptCommunicator;

import javax.annotation.Nonnull;

/**
 * This provider is using the <a href="https://ollama.com">Ollama</a> API (provided explicitly at /chat/completion under
 * /v1/chat/completion) and is opinionated to the open ai payload structure!
 */
public class OllamaProvider extends ChatGptCommunicator {

  private final String url;

  private final String model;

  /**
   *
   * @param url the server url
   * @param apiKey the optional api key
   * @param displayName the display name
   * @param model the model
   * @param timeout the timeout
   */
  public OllamaProvider(@Nonnull String url, @Nonnull String apiKey, @Nonnull String displayName,
                        @Nonnull String model, long timeout) {
    super("You are a helpful assistant", model, apiKey, displayName, timeout);
    // One trailing slash is removed first so the suffix check matches, e.g. "srv/" becomes
    // "srv/v1/chat/completions".
    if (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    // The path is appended only when absent, so a url that already ends with it is used as is.
    if (!url.endsWith("/v1/chat/completions")) {
      url += "/v1/chat/completions";
    }
    this.url = url;
    this.model = model;
  }

  @Override
  protected String getUrl() {
    return url;
  }

  @Override
  protected String getModel() {
    return model;
  }
}
