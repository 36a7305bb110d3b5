package com.inet.taskplanner.server.api.trigger;

import java.util.Map;

import com.inet.id.GUID;

/** Stand-in for the host server (not part of the plug-ins): starts a task when its event happens. */
public interface Trigger {

    /**
     * Starts watching for the event.
     * @param taskID the task to start
     * @param action what starts the task
     */
    void activate( GUID taskID, TriggerAction action );

    void deactivate();

    void clearState();

    /** Starts the task of an activated trigger. */
    @FunctionalInterface
    interface TriggerAction {

        /** @param parameters the values handed to the task, may be null */
        void execute( Map<String, String> parameters );
    }
}
