package com.inet.helpdesk.core.ai;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host server (not part of the plug-ins): a running AI execution of a client that the client may cancel by its id. */
public class CancelableExecutor {

    private static final Map<String, CancelableExecutor> RUNNING = new ConcurrentHashMap<>();

    private final String clientId;

    private final Runnable onCancel;

    /**
     * Host part: registers a running execution.
     * @param clientId the id the client knows it by
     * @param onCancel what stops the execution
     */
    public CancelableExecutor( String clientId, Runnable onCancel ) {
        this.clientId = clientId;
        this.onCancel = onCancel;
        RUNNING.put( clientId, this );
    }

    /** @return the running execution of the id, null if there is none */
    public static CancelableExecutor getExecuter( String clientId ) {
        return clientId == null ? null : RUNNING.get( clientId );
    }

    /** Stops the execution; it is no longer found by its id. */
    public void cancelExecution() {
        RUNNING.remove( clientId );
        onCancel.run();
    }
}
