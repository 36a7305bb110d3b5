package com.inet.plugin.ai.logging;

import com.inet.classloader.I18nMessages;
import com.inet.logging.EventLog;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * All event types of the GPT Jobs
 */
public enum GptEventType {

  /**
   * The gpt has request a query and recieved a response
   */
  Query,
  /**
   * The gpt has created embeddings
   */
  Embedding,
  /**
   * The GPT Spamfilter was changed.
   */
  ChangedSpamFilter,
  /**
   * The GPT Spamfilter was turned on.
   */
  ActivatedSpamFilter,
  /**
   * The GPT Spamfilter was turned off.
   */
  DeactivatedSpamFilter,
  /**
   * AI Usage data retrieved from the response
   */
  Usage;

  private static final EventLog<GptEventType> eventLog;

  /** The localized messages. */
  public static final I18nMessages MSG = new I18nMessages( "com.inet.plugin.ai.logging.LanguageResources",
                                                           GptEventType.class );

  static {
    // Registered under the same key that GptEventLogDescription.getExtensionName returns; both
    // must stay equal.
    eventLog = EventLog.register( "eventlog.gpt" );
  }

  /**
   * Write a new log for the specified type.
   *
   * @param accessor The accessor who executed the job
   * @param text     Text depending on the type to add to the message, e.g. the query text.
   * @param data     data logged in the AI provider column. May be null.
   * @param jobName  data logged in the category column
   */
  public void log( @Nullable UserAccount accessor, @Nonnull String text, @Nullable String data,
                   @Nonnull String jobName ) {
    switch( this ) {
      case Query:
      case Embedding: {
        // rough estimate of the token count from the text length
        int inputLength = (int)( text.length() / 4.3 );
        // The message key is "eventlog." plus the constant name, e.g. eventlog.Query, so renaming
        // a constant needs a matching resource entry.
        String message = MSG.getMsg( Locale.getDefault(), "eventlog." + name(), inputLength );
        // The array values fill, in order, the three columns that GptEventLogDescription appends:
        // the token figure, the AI provider and the category (job name).
        eventLog.log( this, accessor, message, null, new Object[]{ inputLength, data, jobName } );
        break;
      }
      case ChangedSpamFilter: {
        String message = MSG.getMsg( Locale.getDefault(), "eventlog." + name(), text );
        // Spam filter events carry no token figure; the text only goes into the message.
        eventLog.log( this, accessor, message, null, new Object[]{ null, data, jobName } );
        break;
      }
      case ActivatedSpamFilter:
      case DeactivatedSpamFilter: {
        String message = MSG.getMsg( Locale.getDefault(), "eventlog." + name() );
        eventLog.log( this, accessor, message, null, new Object[]{ null, data, jobName } );
        break;
      }
      // Usage is not written here because it needs the token map; see logUsage.
      default:
    }
  }

  /**
   * Write a usage log.
   *
   * @param accessor The accessor who executed the job
   * @param usage    usage map with the token counts
   * @param data     data logged in the AI provider column. May be null.
   * @param jobName  data logged in the category column
   */
  public static void logUsage( @Nullable UserAccount accessor, @Nonnull Map<String, Object> usage,
                               @Nullable String data, @Nonnull String jobName ) {
    // Total tokens takes the first column, where Query and Embedding put their estimate. Missing
    // map keys are passed on as null.
    Object totalTokens = usage.get( "total_tokens" );
    String message = MSG.getMsg( Locale.getDefault(), "eventlog." + Usage.name(), usage.get( "prompt_tokens" ),
                                 usage.get( "completion_tokens" ), totalTokens );
    eventLog.log( Usage, accessor, message, null, new Object[]{ totalTokens, data, jobName } );
  }
}
