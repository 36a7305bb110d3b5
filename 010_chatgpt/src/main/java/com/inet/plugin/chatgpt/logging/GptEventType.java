package com.inet.plugin.chatgpt.logging;

import com.inet.classloader.I18nMessages;
import com.inet.logging.EventLog;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Event kinds of the "eventlog.gpt" log. name() builds the resource key "eventlog.<name>", so
 * renaming a constant needs a matching key.
 */
public enum GptEventType {

    /*
     * Used when sending a request for the chat completion endpoint.
     */
    Query,

    /*
     * Used when sending a request for the embedding endpoint.
     */
    Embedding,

    /*
     * Used when the API key is changed.
     */
    ChangedApiKey,

    /*
     * Used when the spam filter environment is changed.
     */
    ChangedSpamFilter,

    /*
     * Used when the spam filter is activated by the user.
     */
    ActivatedSpamFilter,

    /*
     * Used when the spam filter is deactivated by the user.
     */
    DeactivatedSpamFilter;

    private static final EventLog<GptEventType> eventLog = EventLog.register("eventlog.gpt");

    public static final I18nMessages MSG = new I18nMessages("com.inet.plugin.chatgpt.logging.LanguageResources", GptEventType.class);

    /**
     * Method to log the events.
     * @param account user account of active user
     * @param data data String that is saved in the Eventlog entry
     */
    public void logEvent(UserAccount account, @Nonnull String data) {
        switch (this) {

            case Query:
            case Embedding:
                /*
                 * The token amount is estimated by dividing the length of a string by 4.3.
                 */
                int tokenCount = (int) (data.length()/4.3);
                String msg = MSG.getMsg(Locale.getDefault(), "eventlog." + name(), tokenCount);
                // The token count is passed as the extra log value.
                eventLog.log(this, account, msg, null, tokenCount);
                break;

            case ChangedApiKey:
                // Only show the first six characters of the API key
                if (data.length() > 6) {
                    // "abcdefghij" becomes "abcdef****". Keys of six characters or fewer are
                    // logged unchanged.
                    data = data.substring(0, 6) + data.substring(6).replaceAll(".", "*");
                }
                msg = MSG.getMsg(Locale.getDefault(), "eventlog." + name(), data);
                eventLog.log(this, account, msg, null);
                break;

            case ChangedSpamFilter:
                msg = MSG.getMsg(Locale.getDefault(), "eventlog." + name(), data);
                eventLog.log(this, account, msg, null);
                break;

            case ActivatedSpamFilter:
            case DeactivatedSpamFilter:
                msg = MSG.getMsg(Locale.getDefault(), "eventlog." + name());
                eventLog.log(this, account, msg, null);
                break;

            default:
                break;
        }
    }
}
