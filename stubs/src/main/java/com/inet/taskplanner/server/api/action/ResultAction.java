package com.inet.taskplanner.server.api.action;

import java.util.List;

import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;

/** Stand-in for the host server (not part of the plug-ins): an action that handles the results of a task's jobs. */
public abstract class ResultAction {

    private volatile int progress;

    protected abstract void handle( List<JobResultContainer> results ) throws TaskExecutionException;

    protected void setProgress( int progress ) {
        this.progress = progress;
    }

    /** Host part: runs the action. */
    public void execute( List<JobResultContainer> results ) throws TaskExecutionException {
        handle( results );
    }
}
