package com.inet.helpdesk.plugins.taskplanner.server;

import java.util.List;

import com.inet.taskplanner.server.api.error.TaskExecutionException;

/** Stand-in for the host server (not part of the plug-ins): helpers of the ticket actions of the task planner. */
public class HDTaskPlannerUtils {

    /** @return one exception for the failures of several tickets: the first, with the others added as suppressed */
    public static TaskExecutionException combinedException( List<Exception> exceptions ) {
        TaskExecutionException combined = exceptions.get( 0 ) instanceof TaskExecutionException first ? first : new TaskExecutionException( exceptions.get( 0 ) );
        exceptions.stream().skip( 1 ).forEach( combined::addSuppressed );
        return combined;
    }
}
