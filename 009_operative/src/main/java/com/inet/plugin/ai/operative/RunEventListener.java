package com.inet.plugin.ai.operative;

import javax.annotation.Nonnull;

/**
 * Receives the events of a streamed run, in the order the sidecar sends them.
 */
public interface RunEventListener {

    /**
     * @param event the event
     */
    void onEvent( @Nonnull RunStreamEvent event );
}
