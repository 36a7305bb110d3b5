/*
 * Describes the "eventlog.gpt" event log for display: its extension name, its localized title, and
 * a column list derived from the inherited one by dropping the column keyed
 * "statistics.entry.eventlog.data" and appending a localized tokens-consumed column.
 */
package com.inet.plugin.chatgpt.logging;

import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;

import javax.annotation.Nonnull;

public class GptEventLogDescription extends EventLogDescription {

    @Nonnull
    @Override
    public String getExtensionName() {
        // This string equals the name GptEventType passes to EventLog.register, so the two must be
        // changed together.
        return "eventlog.gpt";
    }

    @Nonnull
    @Override
    public String getTitle() {
        return GptEventType.MSG.getMsg("statistics.entry.eventlog.gpt");
    }

    /**
     * Hide parameter column and replace by tokens consumed column
     * @return List of EventLogColumnDescription
     */
    @Nonnull
    @Override
    protected List<EventLogColumnDescription> getColumns() {
        List<EventLogColumnDescription> columns = super.getColumns();
        // remove parameter column
        for (int i = 0; i < columns.size(); i++) {
            if ("statistics.entry.eventlog.data".equals(columns.get(i).getKey())) {
                columns.remove(i);
                // Stopping at the first match removes at most one column and avoids reading
                // indices that shifted after the removal.
                break;
            }
        }

        // add tokens consumed column
        columns.add(new EventLogColumnDescription(GptEventType.MSG, "statistics.entry.eventlog.gpt.colName", 260, 6));
        return columns;
    }
}
