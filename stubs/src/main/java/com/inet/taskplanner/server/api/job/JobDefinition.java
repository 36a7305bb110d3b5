package com.inet.taskplanner.server.api.job;

import java.util.Map;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

/** Stand-in for the host server (not part of the plug-ins): the stored definition of a job. */
public class JobDefinition extends AbstractDefinition {

    private ConditionDefinition condition;

    public JobDefinition( String extensionName ) {
        this( extensionName, null );
    }

    public JobDefinition( String extensionName, Map<String, String> properties ) {
        super( extensionName, properties );
    }

    public ConditionDefinition getCondition() {
        return condition;
    }

    public void setCondition( ConditionDefinition condition ) {
        this.condition = condition;
    }
}
