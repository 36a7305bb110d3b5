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

    /** @return the values of the job as text */
    default Map<String, String> getMetaProperties() {
        Map<String, String> properties = new java.util.HashMap<>();
        getMetaData().forEach( ( key, value ) -> properties.put( key, value == null ? null : String.valueOf( value ) ) );
        return properties;
    }
}
