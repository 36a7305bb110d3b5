package com.inet.taskplanner.server.api.trigger;

import java.util.Map;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

/** Stand-in for the host server (not part of the plug-ins): the stored definition of a trigger. */
public class TriggerDefinition extends AbstractDefinition {

    public TriggerDefinition( String extensionName ) {
        this( extensionName, null );
    }

    public TriggerDefinition( String extensionName, Map<String, String> properties ) {
        super( extensionName, properties );
    }
}
