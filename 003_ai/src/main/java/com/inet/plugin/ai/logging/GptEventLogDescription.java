/*
 * Describes the AI event log for the statistics view. Its extension name matches the
 * "eventlog.gpt" name under which GptEventLogType registers the log, and its title is a localized
 * message. The column list is the base column list with the generic data column replaced by two
 * AI-specific columns, which are appended at the end.
 */
package com.inet.plugin.ai.logging;

import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Describes the AI event log and its additional columns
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
    return GptEventLogType.MSG.getMsg( "statistics.entry.eventlog.gpt" );
  }

  @Nonnull
  @Override
  protected List<EventLogColumnDescription> getColumns() {
    // Only the first column with the data key is removed. The break right after the removal ends
    // the loop, so the index shift caused by remove is never seen.
    List<EventLogColumnDescription> superList = super.getColumns();
    for( int i = 0; i < superList.size(); i++ ) {
      if( "statistics.entry.eventlog.data".equals( superList.get( i ).getKey() ) ) {
        // remove data column
        superList.remove( i );
        break;
      }
    }
    superList.add( new EventLogColumnDescription( GptEventLogType.MSG, "statistics.entry.eventlog.gpt.colName",
                                                  260, 6 ) );
    superList.add( new EventLogColumnDescription( GptEventLogType.MSG, "statistics.entry.eventlog.aiProvider",
                                                  258, 7 ) );
    return superList;
  }
}
