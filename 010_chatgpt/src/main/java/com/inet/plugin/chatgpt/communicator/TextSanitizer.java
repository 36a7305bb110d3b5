package com.inet.plugin.chatgpt.communicator;

import com.inet.config.ConfigurationManager;
import com.inet.plugin.chatgpt.structure.OpenAIStructureProvider;

import java.util.regex.Pattern;

/**
 * Cleans the texts sent to the completion endpoint. While the setting "chatgpt.anonymize" is on,
 * e-mail addresses and phone numbers are replaced by placeholders, so they do not leave the server.
 */
public class TextSanitizer {

    private static final Pattern EMAIL = Pattern.compile("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)+");

    /** A number of at least 7 digits that starts with "+" or "0", as phone numbers do; dates and amounts do not. */
    private static final Pattern PHONE = Pattern.compile("(\\+|\\b0)\\d([ /()-]?\\d){5,}");

    /**
     * Returns the text to send.
     * @param text the text, may be null
     * @return the text with personal data replaced when anonymizing is on, else the text unchanged
     */
    public String sanitize(String text) {
        if (text == null || !"true".equals(ConfigurationManager.getInstance().getCurrent().get(OpenAIStructureProvider.anonymize))) {
            return text;
        }
        text = EMAIL.matcher(text).replaceAll("<email>");
        return PHONE.matcher(text).replaceAll("<phone>");
    }
}
