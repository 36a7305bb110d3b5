package com.inet.plugin.ai.server.provider.llamacpp;

import com.inet.plugin.ai.server.provider.chatgpt.ChatGptCommunicator;

/**
 * {@link Communicator} implementation for <a href="https://github.com/ggml-org/llama.cpp">llama.cpp</a> or any major release which supports the open AI API right under `/v1/chat/completion`.
 */
public class LlamaCppCommunicator extends ChatGptCommunicator {

  private final String url;

  /**
   * Creates a {@link LlamaCppCommunicator}.
   * @param url The server url
   * @param displayName The display name
   * @param timeout The timeout
   */
  public LlamaCppCommunicator(String url, String displayName, long timeout) {
    // The url is kept in this class rather than passed to the superclass; getUrl appends the
    // chat completions path to it unless it already ends with it.
    super("", "", "", displayName, timeout);
    this.url = url;
  }

  /**
   * Returns the given server url with the chat completions path appended, or the url as given
   * if it already ends with that path.
   */
  @Override
  protected String getUrl() {
    if( url.endsWith( "/v1/chat/completions" ) ) {
      return url;
    }
    return url.endsWith( "/" ) ? url + "v1/chat/completions" : url + "/v1/chat/completions";
  }
}
