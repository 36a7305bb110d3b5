package com.inet.taskplanner.server.api.template;

import com.inet.taskplanner.server.api.TaskDefinition;

/** Stand-in for the host server (not part of the plug-ins): a template from which a user creates a task, registered as extension. */
public interface TaskTemplateDefinition {

    String getId();

    String getTitle();

    String getDescription();

    /** @return a new task made from the template */
    TaskDefinition getTaskDefinition();

    /** @return true if the current user may use the template */
    boolean isAvailable();
}
