package com.inet.taskplanner.server.api.error;

/** Stand-in for the host server (not part of the plug-ins): error codes of task execution. */
public enum TaskPlannerCodes {
    GenericExecutionError
}
