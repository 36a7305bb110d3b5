package com.inet.shared.statistics.eventlog;

import com.inet.classloader.I18nMessages;

/**
 * Stand-in for the host's description of one column of an event log view.
 */
public class EventLogColumnDescription {

    private final I18nMessages msg;

    private final String key;

    private final int width;

    private final int index;

    /**
     * @param msg the messages that hold the column title
     * @param key the key of the column title
     * @param width the width of the column
     * @param index the position of the column's value in a logged entry
     */
    public EventLogColumnDescription( I18nMessages msg, String key, int width, int index ) {
        this.msg = msg;
        this.key = key;
        this.width = width;
        this.index = index;
    }

    public String getKey() {
        return key;
    }
}
