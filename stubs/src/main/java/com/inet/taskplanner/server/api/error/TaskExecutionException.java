package com.inet.taskplanner.server.api.error;

/** Stand-in for the host server (not part of the plug-ins): running a task part failed. */
public class TaskExecutionException extends Exception {

    private final int code;

    public TaskExecutionException( Throwable cause ) {
        this( cause, TaskPlannerCodes.GenericExecutionError );
    }

    public TaskExecutionException( Throwable cause, TaskPlannerCodes code ) {
        super( cause == null ? null : cause.getMessage(), cause );
        this.code = -1;
    }

    public TaskExecutionException( int code, String message, Throwable cause, Object... args ) {
        super( message, cause );
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
