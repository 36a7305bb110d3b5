package com.inet.plugin.ai.server.logging;

import com.inet.classloader.I18nMessages;
import com.inet.logging.EventLog;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * See entries in the resource files for info about event
 */
public enum AILogEvents {
  /**
   * Usage is written only through logUsage, because log() has no branch for it.
   */
  Query, Embedding, ChangedSpamFilter, ActivatedSpamFilter, DeactivatedSpamFilter, Usage;

  /**
   * This name must match AILogEventDescription.getExtensionName().
   */
  private static final EventLog<AILogEvents> eventLog = EventLog.register("eventlog.gpt");

  public static final I18nMessages messages = new I18nMessages("com.inet.plugin.ai.server.logging.LanguageResources", AILogEvents.class);


  private AILogEvents() {}

  /**
   * Log a GPT event for an action as a completion, embedding, or spam filter change.
   *
   * <p>Note: Consider using this together with special method {@link #logUsage(UserAccount, Map, String, String)}.</p>
   *
   * @param user     the calling user
   * @param msg      the query text for Query and Embedding, the change description for ChangedSpamFilter
   * @param extText  id internal configuration name of an external server this call is attributed to, or null if default is meant
   * @param category the category name
   */
  public void log(@Nullable UserAccount user, @Nonnull String msg, @Nullable String extText, @Nonnull String category) {
    // Each branch replaces msg with localized text under the key "eventlog." + name(). Called on
    // Usage, this method writes nothing.
    switch (this) {
      case Query, Embedding -> {
        // For example, 430 characters gives 100 tokens. The int cast truncates, so a message under
        // 5 characters counts as 0.
        int tokens = (int)(msg.length() / 4.3); // rough estimate of 4.3 characters per token
        // The server's default locale is used, not the user's.
        msg = messages.getMsg(Locale.getDefault(), "eventlog." + name(), tokens);
        eventLog.log(this, user, msg, null, tokens, extText, category);
      }
      case ChangedSpamFilter -> {
        msg = messages.getMsg(Locale.getDefault(), "eventlog." + name(), msg);
        eventLog.log(this, user, msg, null, null, extText, category);
      }
      case ActivatedSpamFilter, DeactivatedSpamFilter -> {
        msg = messages.getMsg(Locale.getDefault(), "eventlog." + name());
        eventLog.log(this, user, msg, null, null, extText, category);
      }
    }
  }

  /**
   * Exclusive method for logging actual token usage per query, with details on an auto-called external server
   * (none for default)
   *
   * @param user       the calling user
   * @param tokenUsage the token usage data returned from making the request.
   *                   Fields should include: total_tokens, prompt_tokens, and completion_tokens.
   * @param extText    id internal configuration name of an external server this call is attributed to, or null if default is meant
   * @param category   the category name
   */
  public static void logUsage(
      @Nullable UserAccount user, @Nonnull Map<String, Object> tokenUsage,
      @Nullable String extText, @Nonnull String category) {
    // Missing keys yield null. The total is used both in the message text and as the numeric log
    // value.
    Object total = tokenUsage.get("total_tokens");
    String msg = messages.getMsg(
        Locale.getDefault(), "eventlog." + Usage.name(),
        tokenUsage.get("prompt_tokens"),
        tokenUsage.get("completion_tokens"),
        total);
    eventLog.log(Usage, user, msg, null, total, extText, category);
  }

}
