/*
 * Event types for the AI event log. Each logEvent call writes one entry to the "eventlog.gpt" log,
 * with a localized message taken from the key "eventlog." plus the constant's name. For Query and
 * Embedding, the text length is turned into an estimated token count, which goes into both the
 * message and the entry. The spam-filter types carry no count, and ChangedSpamFilter puts its text
 * argument into the message.
 */
package com.inet.plugin.ai.logging;

import com.inet.classloader.I18nMessages;
import com.inet.logging.EventLog;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// A token is a fragment of a word, which amounts to about 4 normal english letters (this includes spaces)
public enum GptEventType {
  Query,
  Embedding,
  ChangedSpamFilter,
  ActivatedSpamFilter,
  DeactivatedSpamFilter;

  private static final EventLog<GptEventType> eventLog;
  public static final I18nMessages MSG;

  static {
    eventLog = EventLog.register("eventlog.gpt");
    MSG = new I18nMessages("com.inet.plugin.ai.logging.LanguageResources", GptEventType.class);
  }

  /**
   * Worked example: a 43-character text gives 43 / 4.3 = 10 tokens. The int cast truncates, so any
   * text shorter than 5 characters counts as 0 tokens.
   */
  private static final double AVERAGE_TOKEN_LENGTH = 4.3;

  /**
   * The meaning of textToCalculateTokens depends on the constant: text to measure for Query and
   * Embedding, the new limit for ChangedSpamFilter, and unused for the activation events.
   */
  public void logEvent(UserAccount userAccount, @Nonnull String textToCalculateTokens, @Nullable String logSource) {
    switch (this) {
      // the logsource is included in the data so the eventlog's message doesnt need modified
      case Query -> {
        int estimatedTokenCount = (int) (textToCalculateTokens.length() / AVERAGE_TOKEN_LENGTH);
        String message = MSG.getMsg(Locale.getDefault(), "eventlog." + name(), estimatedTokenCount);
        eventLog.log(this, userAccount, message, null, estimatedTokenCount, logSource);
      }
      case Embedding -> {
        int estimatedTokenCount = (int) (textToCalculateTokens.length() / AVERAGE_TOKEN_LENGTH);
        String message = MSG.getMsg(Locale.getDefault(), "eventlog." + name(), estimatedTokenCount);
        eventLog.log(this, userAccount, message, null, estimatedTokenCount, logSource);
      }
      case ChangedSpamFilter -> {
        // textToCalculateTokens is the new spam limit
        String message = MSG.getMsg(Locale.getDefault(), "eventlog." + name(), textToCalculateTokens);
        eventLog.log(this, userAccount, message, null, null, logSource);
      }
      case ActivatedSpamFilter, DeactivatedSpamFilter -> {
        String message = MSG.getMsg(Locale.getDefault(), "eventlog." + name());
        eventLog.log(this, userAccount, message, null, null, logSource);
      }
    }
  }
}
