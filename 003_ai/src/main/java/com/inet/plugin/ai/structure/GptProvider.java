/*
 * Provider type that reports the constant "GPT" as both key and display name.
 */
package com.inet.plugin.ai.structure;

public class GptProvider implements ProviderType{

  @Override
  public String getKey() {
    return "GPT";
  }

  @Override
  public String getDisplayName() {
    return "GPT";
  }
}
