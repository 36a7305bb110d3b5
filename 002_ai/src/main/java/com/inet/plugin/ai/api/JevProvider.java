package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;
import com.inet.plugin.ai.typesafe.SystemOneRequest;
import com.inet.plugin.ai.typesafe.SystemOneResponse;

import javax.annotation.Nonnull;

/**
 * Answers typed questions (numbers, choices, scores) through the TypeSafe System One service.
 */
@PublicApi
public interface JevProvider {

  /**
   * @param request the questions
   * @return the typed answers
   * @throws com.inet.plugin.ai.typesafe.TypeSafeException if the call fails
   */
  @Nonnull
  SystemOneResponse systemOne( @Nonnull SystemOneRequest request );
}
