package com.inet.taskplanner.server.api.common;

import java.util.List;

/** Stand-in for the host server (not part of the plug-ins): the summary of a configured task part. */
public class SummaryInfo {

    private final List<SummaryEntry> entries;

    public SummaryInfo( List<SummaryEntry> entries ) {
        this.entries = entries;
    }

    public List<SummaryEntry> getEntries() {
        return entries;
    }
}
