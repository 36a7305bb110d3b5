package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;

/**
 * Receives the events of the tools that run for one {@link AIRequest}.
 *
 * @see AIRequest#setToolEventHandler(AIToolEventSink)
 */
@PublicApi
@FunctionalInterface
public interface AIToolEventSink {

  /**
   * @param event the event of a tool
   */
  void onEvent( @Nonnull AIToolEvent event );
}
