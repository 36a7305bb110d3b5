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
    // The url is kept in this class rather than passed to the superclass; getUrl returns it
    // unchanged.
    super("", "", "", displayName, timeout);
    this.url = url;
  }

  /**
   * Returns the url exactly as given, with no completions path appended.
   */
  @Override
  protected String getUrl() {
    return url;
  }
}
