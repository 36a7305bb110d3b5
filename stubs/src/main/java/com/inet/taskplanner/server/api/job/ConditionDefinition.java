package com.inet.taskplanner.server.api.job;

import java.util.Map;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

/** Stand-in for the host server (not part of the plug-ins): the stored condition of a job. */
public class ConditionDefinition extends AbstractDefinition {

    public ConditionDefinition( Map<String, String> properties ) {
        super( null, properties );
    }

    public ConditionDefinition copyDefinition() {
        return new ConditionDefinition( getProperties() );
    }
}
