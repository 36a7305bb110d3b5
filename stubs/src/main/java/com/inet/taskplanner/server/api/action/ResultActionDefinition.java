package com.inet.taskplanner.server.api.action;

import java.util.Map;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

/** Stand-in for the host server (not part of the plug-ins): the stored definition of a result action. */
public class ResultActionDefinition extends AbstractDefinition {

    public ResultActionDefinition( String extensionName ) {
        this( extensionName, null );
    }

    public ResultActionDefinition( String extensionName, Map<String, String> properties ) {
        super( extensionName, properties );
    }
}
