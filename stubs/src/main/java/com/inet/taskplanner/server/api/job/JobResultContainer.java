package com.inet.taskplanner.server.api.job;

import java.util.List;
import java.util.Map;

import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/** Stand-in for the host server (not part of the plug-ins): the results and values that one job hands to the result actions. */
public interface JobResultContainer {

    List<? extends Result> getResults( ResultFlavor flavor );

    Map<String, ?> getMetaData();

    boolean areResultsProcessable();
}
