package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;

/**
 * Interface representing a handler for handling the response from an AI service.
 *
 */
@PublicApi
public interface ResponseHandler {

  /**
   * Handles the response from an AI service.
   *
   * @param response The AI response containing the output or error message.
   */
  void handle(@Nonnull AIResponse response);
}
