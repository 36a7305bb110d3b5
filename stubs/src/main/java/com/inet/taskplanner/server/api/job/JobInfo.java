package com.inet.taskplanner.server.api.job;

import java.net.URL;
import java.util.List;

import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.field.Field;

/** Stand-in for the host server (not part of the plug-ins): what the task planner shows of a job. */
public class JobInfo extends AbstractInfo {

    private final ConditionInfo conditions;

    private final List<String> resultValues;

    public JobInfo( String extensionName, String displayName, String description, URL icon, String category, ConditionInfo conditions, List<Field> fields,
                    List<String> resultValues ) {
        super( extensionName, displayName, description, icon, category, fields );
        this.conditions = conditions;
        this.resultValues = resultValues;
    }

    public ConditionInfo getConditions() {
        return conditions;
    }
}
