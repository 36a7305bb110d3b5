package com.inet.plugin.ai.server.coworkbot;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIToolEvent;
import com.inet.plugin.ai.api.AIToolEventSink;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Streams tool-call output into a CoWork message by updating the message text in place as
 * {@code tool_delta} events arrive. The placeholder message is created lazily when it is first needed.
 */
public final class CoWorkToolEventSink implements AIToolEventSink {

  private final CoWorkManager coWorkManager;
  private final GUID chatId;
  private final GUID parentId;
  /**
   * This handle is shared with the caller. Once it holds an id, every update goes to that message.
   */
  private final AtomicReference<GUID> streamingMessageId;
  private final AtomicBoolean activityFlag;
  private final AtomicBoolean successFlag;
  private final boolean streamText;

  /**
   * Flushes read the buffer on virtual threads. All compound reads and writes therefore lock on
   * the buffer itself.
   */
  private final StringBuffer textBuffer = new StringBuffer();
  private final AtomicLong lastUpdateMillis = new AtomicLong();

  /**
   * @param coWorkManager         the manager used to create and update the streaming chat message
   * @param chatId                the chat the message belongs to
   * @param parentId              parent GUID of the streaming message
   * @param streamingMessageId    shared handle to the streaming placeholder message
   * @param activityFlag          set when tool output or calls are shown
   * @param successFlag           set when {@code tool_done} reports exit code zero or no parseable exit code
   * @param streamText            when {@code true}, append assistant text deltas to the chat message
   */
  public CoWorkToolEventSink(@Nonnull CoWorkManager coWorkManager, @Nonnull GUID chatId,
                             @Nonnull GUID parentId, @Nonnull AtomicReference<GUID> streamingMessageId,
                             @Nullable AtomicBoolean activityFlag, @Nullable AtomicBoolean successFlag,
                             boolean streamText) {
    this.coWorkManager = coWorkManager;
    this.chatId = chatId;
    this.parentId = parentId;
    this.streamingMessageId = streamingMessageId;
    this.activityFlag = activityFlag;
    this.successFlag = successFlag;
    this.streamText = streamText;
  }

  @Override
  public void onEvent(@Nonnull AIToolEvent event) {
    try {
      switch (event.kind()) {
        case tool_start -> ensureStreamingMessage();
        case tool_delta -> onToolDelta(event);
        case tool_done -> onToolDone(event);
        case tool_error -> onToolError(event);
        case tool_call -> onToolCall(event);
        default -> {
          // ignore other kinds
        }
      }
    } catch (RuntimeException ex) {
      // Failures are logged at debug level and not rethrown, so a failing chat update does not
      // interrupt the event producer.
      AIServerPlugin.LOGGER.debug(ex);
    }
  }

  /**
   * Creates the placeholder chat message on first use.
   */
  private void ensureStreamingMessage() {
    if (streamingMessageId.get() != null) {
      return;
    }
    CoWorkMessage message = coWorkManager.addMessage(null, chatId, null, parentId,
            AIServerPlugin.MSG.getMsg("tool.streaming"), null);
    streamingMessageId.set(message.getId());
  }

  /**
   * Appends a streamed text fragment and schedules a throttled UI flush.
   */
  private void onToolDelta(@Nonnull AIToolEvent event) {
    // Non-string or empty fragments are ignored before any placeholder message is created.
    if (!(event.payload().get("text") instanceof String text) || text.isEmpty()) {
      return;
    }
    // Fragments are not buffered when streamText is off. tool_done then shows only last_message.
    if (!streamText) {
      return;
    }
    ensureStreamingMessage();
    boolean block = "block".equals(event.payload().get("kind"));
    synchronized (textBuffer) {
      // A block fragment is separated from earlier text by a blank line, unless the buffer is
      // empty or already ends with one.
      if (block && textBuffer.length() > 0 && !endsWithBlankLine(textBuffer)) {
        textBuffer.append("\n\n");
      }
      textBuffer.append(text);
    }
    markActive();
    scheduleFlush();
  }

  private static boolean endsWithBlankLine(@Nonnull StringBuffer buffer) {
    int length = buffer.length();
    return length >= 2 && buffer.charAt(length - 1) == '\n' && buffer.charAt(length - 2) == '\n';
  }

  /**
   * Starts a virtual thread to flush the buffer when the throttle interval has elapsed.
   */
  private void scheduleFlush() {
    long now = System.currentTimeMillis();
    long last = lastUpdateMillis.get();
    // Updates are throttled to at most one flush every 100 ms. Fragments inside that window stay
    // buffered until a later flush or tool_done.
    if (now - last < 100L) {
      return;
    }
    // Only the caller that wins the compare-and-set starts a flush for this interval.
    if (!lastUpdateMillis.compareAndSet(last, now)) {
      return;
    }
    Thread.startVirtualThread(() -> {
      synchronized (textBuffer) {
        // Written under the lock and only while the buffer holds text, so a flush never lands
        // after the final text of tool_done or tool_error, which clear the buffer under it.
        if (textBuffer.length() > 0) {
          updateMessageText(textBuffer.toString());
        }
      }
    });
  }

  /**
   * Handles tool completion: merges the final reply, records success, and clears the buffer.
   */
  private void onToolDone(@Nonnull AIToolEvent event) {
    String lastMessage = payloadString(event, "last_message").orElse("");
    String finalText;
    synchronized (textBuffer) {
      String streamed = textBuffer.toString();
      // If the streamed text already ends with the final reply, the reply is not appended again.
      // For example, "Hello world" with "world" stays "Hello world".
      if (!lastMessage.isEmpty() && !streamed.isEmpty() && streamed.endsWith(lastMessage)) {
        finalText = streamed;
      } else if (!lastMessage.isEmpty() && !streamed.isEmpty()) {
        finalText = streamed + (endsWithBlankLine(textBuffer) ? "" : "\n\n") + lastMessage;
      } else if (!lastMessage.isEmpty()) {
        finalText = lastMessage;
      } else {
        finalText = streamed;
      }
      // The buffer is cleared so that later events start from empty text.
      textBuffer.setLength(0);
    }
    // Success is recorded even when there is no text to show.
    if (successFlag != null && isSuccessfulExit(event)) {
      successFlag.set(true);
    }
    if (finalText.isEmpty()) {
      return;
    }
    ensureStreamingMessage();
    markActive();
    // Resetting the timestamp stops fragments arriving within the next 100 ms from scheduling a
    // flush.
    lastUpdateMillis.set(System.currentTimeMillis());
    updateMessageText(finalText);
  }

  /**
   * @return {@code true} when the tool exited successfully or the exit code is absent/unparseable
   */
  private static boolean isSuccessfulExit(@Nonnull AIToolEvent event) {
    Object exitCode = event.payload().get("exit_code");
    if (exitCode instanceof Number number) {
      return number.intValue() == 0;
    }
    if (exitCode instanceof String text) {
      try {
        return Integer.parseInt(text.trim()) == 0;
      } catch (NumberFormatException ignore) {
        // An exit code that cannot be parsed counts as success, just like a missing one.
        return true;
      }
    }
    return true;
  }

  /**
   * Appends a tool error to the chat message after any buffered streamed text.
   */
  private void onToolError(@Nonnull AIToolEvent event) {
    ensureStreamingMessage();
    String message = payloadString(event, "message").orElse("tool error");
    String code = payloadString(event, "code").orElse("");
    StringBuilder text = new StringBuilder();
    synchronized (textBuffer) {
      if (textBuffer.length() > 0) {
        // Buffered text is moved into the error message and cleared, because the update replaces
        // the whole message text.
        text.append(textBuffer).append("\n\n");
        textBuffer.setLength(0);
      }
    }
    text.append("*tool error");
    if (!code.isEmpty()) {
      text.append(" (").append(code).append(")");
    }
    text.append(":* ").append(message);
    lastUpdateMillis.set(System.currentTimeMillis());
    updateMessageText(text.toString());
  }

  /**
   * Shows the tool name briefly when a call starts. Skipped when {@code streamText} is enabled.
   */
  private void onToolCall(@Nonnull AIToolEvent event) {
    // updateMessageText replaces the entire text, so showing the tool name here would overwrite
    // streamed text.
    if (streamText) {
      return;
    }
    String phase = payloadString(event, "phase").orElse("");
    if (!"start".equals(phase)) {
      return;
    }
    String command = payloadString(event, "name").orElse("").trim();
    if (command.isEmpty()) {
      return;
    }
    // Names longer than 120 characters are cut to 120 plus an ellipsis. Line breaks are then
    // flattened so the name shows as a single line.
    if (command.length() > 120) {
      command = command.substring(0, 120) + "\u2026";
    }
    String line = command.replace('\n', ' ').replace('\r', ' ');
    ensureStreamingMessage();
    markActive();
    lastUpdateMillis.set(System.currentTimeMillis());
    updateMessageText("⚙\uFE0F " + line);
  }

  /**
   * Persists {@code text} to the streaming chat message.
   */
  private void updateMessageText(@Nonnull String text) {
    GUID messageId = streamingMessageId.get();
    if (messageId == null) {
      return;
    }
    // If the placeholder message no longer exists, the update is skipped silently.
    CoWorkMessage current = coWorkManager.getMessage(chatId, messageId);
    if (current == null) {
      return;
    }
    // Only the text changes. Id, user, parent, attachments and reactions come from the stored
    // message.
    CoWorkMessage updated = new CoWorkMessage(
            current.getId(), current.getUserId(), current.getParentId(), text,
            current.getCreated(), current.getCreated(), current.getAttachmentsIds(), current.getReactions());
    coWorkManager.updateMessage(chatId, updated);
  }

  /**
   * Marks tool activity on the optional activity flag.
   */
  private void markActive() {
    if (activityFlag != null) {
      activityFlag.set(true);
    }
  }

  /**
   * @return a string payload field, or empty when missing/non-string
   */
  @Nonnull
  private static Optional<String> payloadString(@Nonnull AIToolEvent event, @Nonnull String key) {
    return event.payload().get(key) instanceof String value ? Optional.of(value) : Optional.empty();
  }
}
