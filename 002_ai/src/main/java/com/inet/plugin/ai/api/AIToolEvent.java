package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * An event that a running tool reports, e.g. to show its progress to the user.
 *
 * @param toolName the name of the tool
 * @param kind what happened
 * @param payload the data of the event, e.g. "text" for {@link Kind#tool_delta}, "last_message" and "exit_code" for
 *            {@link Kind#tool_done}, "code" and "message" for {@link Kind#tool_error}, "phase" and "name" for
 *            {@link Kind#tool_call}
 */
@PublicApi
public record AIToolEvent( @Nonnull String toolName, @Nonnull Kind kind, @Nonnull Map<String, Object> payload ) {

  /**
   * The kinds of tool events; the name is used as event name on the wire.
   */
  public enum Kind {
    tool_start, tool_delta, tool_done, tool_error, tool_call
  }
}
