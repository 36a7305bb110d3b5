/*
 * Provider type that reports the constant "Ollama" as both key and display name.
 */
package com.inet.plugin.ai.structure;

public class OllamaProvider implements ProviderType{
  @Override
  public String getKey() {
    return "Ollama";
  }

  @Override
  public String getDisplayName() {
    return "Ollama";
  }
}
