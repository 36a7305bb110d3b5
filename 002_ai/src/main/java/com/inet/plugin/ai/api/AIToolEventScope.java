package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Hands the event sink of the current request to the tools it calls: a communicator opens the scope around a tool
 * call on its thread, and the tool reads {@link #current()}.
 */
@PublicApi
public final class AIToolEventScope implements AutoCloseable {

  private static final ThreadLocal<AIToolEventSink> CURRENT = new ThreadLocal<>();

  @Nullable
  private final AIToolEventSink previous;

  private AIToolEventScope( @Nullable AIToolEventSink sink ) {
    previous = CURRENT.get();
    CURRENT.set( sink );
  }

  /**
   * Makes the sink the current one of this thread until the scope is closed.
   *
   * @param sink the sink of the request, may be null
   * @return the scope to close
   */
  public static AIToolEventScope open( @Nullable AIToolEventSink sink ) {
    return new AIToolEventScope( sink );
  }

  /**
   * @return the sink of the request whose tool runs on this thread
   */
  public static Optional<AIToolEventSink> current() {
    return Optional.ofNullable( CURRENT.get() );
  }

  @Override
  public void close() {
    CURRENT.set( previous );
  }
}
