package com.inet.plugin.ai.logging;

import com.inet.classloader.I18nMessages;
import com.inet.logging.EventLog;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event log types of the AI plugin.
 */
public enum GptEventLogType {
  Query, Embedding, ChangedSpamFilter, ActivatedSpamFilter, DeactivatedSpamFilter;

  /**
   * Registered under the same key that GptEventLogDescription returns from getExtensionName().
   */
  private static final EventLog<GptEventLogType> EVENT_LOG = EventLog.register( "eventlog.gpt" );

  /**
   * The messages for this extension
   */
  public static final I18nMessages MSG = new I18nMessages( "com.inet.plugin.ai.logging.LanguageResources",
                                                           GptEventLogType.class );

  /**
   * Logs an event of this type
   *
   * @param userAccount the user the event is logged for
   * @param msg the query text, or for a changed spam filter its modifications
   * @param providerKey the AI provider, may be null
   */
  public void log( UserAccount userAccount, @Nonnull String msg, @Nullable String providerKey ) {
    switch( this ) {
      case Query:
      case Embedding:
        // estimated number of tokens
        int numTokens = (int) ((double) msg.length() / (double) 4.3);
        // Formatted in the server's default locale, not the user's.
        String message = MSG.getMsg( Locale.getDefault(), "eventlog." + name(), numTokens );
        EVENT_LOG.log( this, userAccount, message, null, numTokens, providerKey );
        break;
      case ChangedSpamFilter:
        message = MSG.getMsg( Locale.getDefault(), "eventlog." + name(), msg );
        // Only Query and Embedding fill the token column; the other types pass null.
        EVENT_LOG.log( this, userAccount, message, null, null, providerKey );
        break;
      case ActivatedSpamFilter:
      case DeactivatedSpamFilter:
        message = MSG.getMsg( Locale.getDefault(), "eventlog." + name() );
        EVENT_LOG.log( this, userAccount, message, null, null, providerKey );
    }
  }
}
