package com.inet.taskplanner.server.api.action;

import java.net.URL;
import java.util.List;

import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.field.Field;

/** Stand-in for the host server (not part of the plug-ins): what the task planner shows of a result action. */
public class ResultActionInfo extends AbstractInfo {

    public ResultActionInfo( String extensionName, String displayName, String description, URL icon, String category, List<Field> fields ) {
        super( extensionName, displayName, description, icon, category, fields );
    }

    /**
     * @param dependencies the kinds of results the action needs from the jobs, e.g. "jobresult"
     */
    public ResultActionInfo( String extensionName, String displayName, String description, URL icon, String category, List<Field> fields,
                             List<String> dependencies ) {
        this( extensionName, displayName, description, icon, category, fields );
    }
}
