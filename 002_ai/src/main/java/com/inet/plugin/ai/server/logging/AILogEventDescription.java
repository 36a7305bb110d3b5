/*
 * Describes the AI event log for the statistics view: its extension name, localized title and
 * columns. getColumns starts from the base columns, drops the first generic data column and
 * appends three AI-specific columns.
 */
package com.inet.plugin.ai.server.logging;

import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An event log description for the server log.
 */
public class AILogEventDescription extends EventLogDescription {
  
  @Nonnull
  public String getExtensionName() {
    // This must equal the name registered for the event log in AILogEvents.
    return "eventlog.gpt";
  }


  @Nonnull
  public String getTitle() {
    return AILogEvents.messages.getMsg("statistics.entry.eventlog.gpt");
  }

  @Nonnull
  @Override
  protected List<EventLogColumnDescription> getColumns() {
    // The list returned by super is changed in place, so it must allow removal and addition.
    List<EventLogColumnDescription> columns = super.getColumns();
    for (int i = 0; i < columns.size(); i++) {
      // Only the first column with this key is removed; if none matches, no column is removed.
      if ("statistics.entry.eventlog.data".equals(columns.get(i).getKey())) {
        columns.remove(i);
        break;
      }
    }
    // The three columns are appended after the base columns in this order; their third and fourth
    // constructor arguments are passed as given.
    columns.add(new EventLogColumnDescription(AILogEvents.messages, "statistics.entry.eventlog.gpt.colName", 260, 6));
    columns.add(new EventLogColumnDescription(AILogEvents.messages, "statistics.entry.eventlog.aiProvider", 258, 7));
    columns.add(new EventLogColumnDescription(AILogEvents.messages, "statistics.entry.eventlog.category", 258, 8));
    return columns;
  }
}
