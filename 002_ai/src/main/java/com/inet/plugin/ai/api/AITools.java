package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers for tool names. Provider APIs accept only letters, digits, '_' and '-' in function names, while a tool
 * name may hold other characters (e.g. the name of a task).
 */
@PublicApi
public final class AITools {

  private AITools() {
  }

  /**
   * @param toolName the name of a tool
   * @return the name as it is sent to a provider: every other character becomes '_'
   */
  @Nonnull
  public static String normalizeToolNameForApi( @Nullable String toolName ) {
    return toolName == null ? "" : toolName.trim().replaceAll( "[^A-Za-z0-9_-]", "_" );
  }

  /**
   * @param toolName the name of a tool
   * @param apiName the name a provider called
   * @return true if the provider means this tool
   */
  public static boolean matchesToolNameForApi( @Nullable String toolName, @Nullable String apiName ) {
    return toolName != null && apiName != null
        && ( toolName.equals( apiName ) || normalizeToolNameForApi( toolName ).equals( normalizeToolNameForApi( apiName ) ) );
  }
}
