package com.inet.plugin.taskplanner.cowork.server;

import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.List;

/**
 * Action that sends a message to a CoWork team channel.
 */
public class CoWorkMessageAction extends ResultAction
{

    private CoWorkClient sender;

    /**
     * Create a new CoWorkMessageAction
     * 
     * @param sender the CoWorkClient to use for this message action
     */
    public CoWorkMessageAction( CoWorkClient sender )
    {
        this.sender = sender;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handle( List<JobResultContainer> messageResults ) throws TaskExecutionException
    {
        // Placeholders are resolved before sending, so the posted text includes this run's
        // metadata. Progress is reported only at start and end.
        setProgress( 0 );
        // resolve placeholders
        sender.resolvePlaceholders( messageResults );
        sender.sendResults( messageResults );
        setProgress( 100 );
    }

}
