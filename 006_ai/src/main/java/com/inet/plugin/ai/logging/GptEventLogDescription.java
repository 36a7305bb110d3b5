/*
 * Describes the GPT event log for the statistics UI. The extension name is the one GptEventType
 * registers its log under, and the title comes from the same message bundle. The inherited columns
 * are adjusted by dropping the general data column and appending three GPT-specific columns.
 */
package com.inet.plugin.ai.logging;

import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Descriptions and columns for gpt events for the event log
 */
public class GptEventLogDescription extends EventLogDescription {

  @Nonnull
  @Override
  public String getExtensionName() {
    return "eventlog.gpt";
  }

  @Nonnull
  @Override
  public String getTitle() {
    return GptEventType.MSG.getMsg( "statistics.entry.eventlog.gpt" );
  }

  @Nonnull
  @Override
  protected List<EventLogColumnDescription> getColumns() {
    List<EventLogColumnDescription> eventLogColumnDescriptions = super.getColumns();

    // remove the general data column
    for( int i = 0; i < eventLogColumnDescriptions.size(); i++ ) {
      // Only the first column with this key is removed, and the break right after the removal
      // keeps the index loop from skipping an element.
      if( "statistics.entry.eventlog.data".equals( eventLogColumnDescriptions.get( i ).getKey() ) ) {
        eventLogColumnDescriptions.remove( i );
        break;
      }
    }

    // add the new columns
    eventLogColumnDescriptions.add( new EventLogColumnDescription( GptEventType.MSG, "statistics.entry.eventlog.gpt.colName", 260, 6 ) );
    eventLogColumnDescriptions.add( new EventLogColumnDescription( GptEventType.MSG, "statistics.entry.eventlog.aiProvider", 258, 7 ) );
    eventLogColumnDescriptions.add( new EventLogColumnDescription( GptEventType.MSG, "statistics.entry.eventlog.category", 258, 8 ) );

    return eventLogColumnDescriptions;
  }
}
