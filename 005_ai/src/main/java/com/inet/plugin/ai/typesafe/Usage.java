package com.inet.plugin.ai.typesafe;

import com.inet.annotations.PublicApi;

import java.util.OptionalInt;

/**
 * Token usage returned by TypeSafe System One.
 *
 * <p>The client exposes DTO-style accessors for Java consumers and compatibility accessors for bean-style integrations.
 */
@PublicApi
public final class Usage {

  /**
   * Null means the API did not report this count.
   */
  private final Integer inputTokenCount;

  private final Integer outputTokenCount;

  /**
   * Creates token usage metadata.
   *
   * @param inputTokens number of input tokens, if reported
   * @param outputTokens number of output tokens, if reported
   */
  public Usage( Integer inputTokens, Integer outputTokens ) {
    // Stored as given with no range check. The API client passes truncated int values or null.
    this.inputTokenCount = inputTokens;
    this.outputTokenCount = outputTokens;
  }

  /**
   * Returns the number of input tokens if reported by the API.
   *
   * @return optional input token count
   */
  public OptionalInt inputTokens() {
    // The null check avoids unboxing a missing count. Empty means not reported, not zero.
    return inputTokenCount == null ? OptionalInt.empty() : OptionalInt.of( inputTokenCount );
  }

  /**
   * Returns the number of output tokens if reported by the API.
   *
   * @return optional output token count
   */
  public OptionalInt outputTokens() {
    return outputTokenCount == null ? OptionalInt.empty() : OptionalInt.of( outputTokenCount );
  }

  /**
   * Returns the number of input tokens if reported by the API.
   *
   * @return nullable input token count
   */
  public Integer getInputTokens() {
    // This nullable form is for bean-style consumers. Null means not reported.
    return inputTokenCount;
  }

  /**
   * Returns the number of input tokens if reported by the API.
   *
   * @return optional input token count
   */
  public OptionalInt getInputTokensOptional() {
    // Same value as inputTokens(), under a bean-style name.
    return inputTokens();
  }

  /**
   * Returns the number of output tokens if reported by the API.
   *
   * @return nullable output token count
   */
  public Integer getOutputTokens() {
    return outputTokenCount;
  }

  /**
   * Returns the number of output tokens if reported by the API.
   *
   * @return optional output token count
   */
  public OptionalInt getOutputTokensOptional() {
    return outputTokens();
  }
}
