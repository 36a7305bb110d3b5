/*
 * Splits bot command text into a provider name and a prompt, where an empty provider name means no
 * provider was named.
 */
package com.inet.plugin.ai.coworkbot;

/**
 * Parses expressions of the form "ai [PROMPT]" and "aispecific [PROVIDER] [PROMPT]".
 *
 */
public class BotCommand {

  private String providerName;
  private String text;

  public BotCommand(String providerName, String text) {
    this.providerName = providerName;
    this.text = text;
  }

  public String getProviderName() {
    return providerName;
  }

  public String getText() {
    return text;
  }

  /**
   * Expects text without a leading slash. "ai hello" gives ("", "hello"), "aispecific claude tell
   * me" gives ("claude", "tell me"), and "aispecific " gives ("", ""). Any other text, including
   * "ai" with no trailing space, returns null.
   */
  static BotCommand parse(String text) {
    String providerName = "";
    String remainingText = "";
    if (text.startsWith("ai ")) {
      remainingText = text.substring(3);
    } else if (text.startsWith("aispecific ")) {
      String groups[] = text.substring(11).split(" ", 2);
      if (groups.length > 0) {
        providerName = groups[0];
        if (groups.length > 1) {
          remainingText = groups[1];
        }
      }
    } else {
      return null;
    }
    return new BotCommand(providerName, remainingText);
  }
}
