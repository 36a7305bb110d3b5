/*
 * Provider type that reports the constant "Llama.cpp" as both key and display name.
 */
package com.inet.plugin.ai.structure;

public class LlamaCppProvider implements ProviderType{
  @Override
  public String getKey() {
    return "Llama.cpp";
  }

  @Override
  public String getDisplayName() {
    return "Llama.cpp";
  }
}
