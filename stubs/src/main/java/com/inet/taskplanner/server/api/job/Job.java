package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.error.TaskExecutionException;

/** Stand-in for the host server (not part of the plug-ins): a job that the task planner runs. */
public abstract class Job {

    private final ConditionDefinition condition;

    protected Job( ConditionDefinition condition ) {
        this.condition = condition;
    }

    protected abstract JobResultContainer run() throws TaskExecutionException;

    protected abstract boolean evaluateCondition( ConditionDefinition conditionDefinition );

    /** Host part: runs the job. */
    public JobResultContainer execute() throws TaskExecutionException {
        return run();
    }

    /** Host part: whether the job's condition holds; a job without a condition always passes. */
    public boolean isConditionMet() {
        return condition == null || evaluateCondition( condition );
    }
}
