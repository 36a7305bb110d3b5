package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Interface representing a communicator for handling communication with an AI service  The communication with the AI
 * service is asynchronous, as the AI service may take some time to generate a response.
 *
 */
@PublicApi
public interface Communicator {

  /**
   * Sends a request to the AI service asynchronously.
   *
   * @param requestText The text of the request to be sent to the AI service.
   * @param handler The handler that will handle the AI service response.
   */
  void runRequest(@Nonnull String requestText, @Nonnull ResponseHandler handler);

  /**
   * Sends a request to the AI service with context of a previous conversation asynchronously.
   *
   * @param requestText The text of the request to be sent to the AI service.
   * @param handler The handler that will handle the AI service response.
   * @param previousConversation conversation history. Every conversation item consists of query and reply
   */
  void runRequest(@Nonnull String requestText, @Nonnull ResponseHandler handler, @Nonnull List<List<String>> previousConversation);

}
