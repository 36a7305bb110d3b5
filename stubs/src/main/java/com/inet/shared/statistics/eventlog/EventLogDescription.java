package com.inet.shared.statistics.eventlog;

import com.inet.classloader.I18nMessages;
import com.inet.plugin.NamedExtension;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Stand-in for the host's statistics extension that describes how an event log is shown: its name
 * (the name the log is registered under), title and columns.
 */
public abstract class EventLogDescription implements NamedExtension {

    private static final I18nMessages MSG = new I18nMessages( "com.inet.shared.statistics.eventlog.i18n.LanguageResources", EventLogDescription.class );

    @Nonnull
    public abstract String getTitle();

    /**
     * @return the columns every event log has: time, event, user, message and data
     */
    @Nonnull
    protected List<EventLogColumnDescription> getColumns() {
        List<EventLogColumnDescription> columns = new ArrayList<>();
        columns.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.time", 150, 0 ) );
        columns.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.event", 150, 1 ) );
        columns.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.user", 150, 2 ) );
        columns.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.message", 300, 3 ) );
        columns.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.data", 200, 4 ) );
        return columns;
    }
}
