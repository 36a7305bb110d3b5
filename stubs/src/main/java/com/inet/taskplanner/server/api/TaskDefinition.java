package com.inet.taskplanner.server.api;

import java.util.ArrayList;
import java.util.List;

import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;

/** Stand-in for the host server (not part of the plug-ins): a task: its triggers, jobs and result actions. */
public class TaskDefinition {

    private final String name;

    private final List<TriggerDefinition> triggers = new ArrayList<>();

    private final List<JobDefinition> jobs = new ArrayList<>();

    private final List<ResultActionDefinition> resultActions = new ArrayList<>();

    public TaskDefinition( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addTrigger( TriggerDefinition trigger ) {
        triggers.add( trigger );
    }

    public List<TriggerDefinition> getTriggers() {
        return triggers;
    }

    public void addJob( JobDefinition job ) {
        jobs.add( job );
    }

    public void removeJob( JobDefinition job ) {
        jobs.remove( job );
    }

    public List<JobDefinition> getJobs() {
        return jobs;
    }

    public void addResultAction( ResultActionDefinition action ) {
        resultActions.add( action );
    }

    public void removeResultAction( ResultActionDefinition action ) {
        resultActions.remove( action );
    }

    public List<ResultActionDefinition> getResultActions() {
        return resultActions;
    }
}
