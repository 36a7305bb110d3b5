package com.inet.taskplanner.server.api.job;

import java.util.List;

import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;

/** Stand-in for the host server (not part of the plug-ins): the summary of a job and its condition. */
public class JobSummaryInfo extends SummaryInfo {

    private final List<SummaryEntry> conditionEntries;

    public JobSummaryInfo( List<SummaryEntry> entries, List<SummaryEntry> conditionEntries ) {
        super( entries );
        this.conditionEntries = conditionEntries;
    }
}
