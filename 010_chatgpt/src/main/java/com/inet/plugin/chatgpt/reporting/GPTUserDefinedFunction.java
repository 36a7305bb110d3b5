/*
 * Makes a blocking gpt(message) report formula function out of the asynchronous
 * CompletionClient.ask callback. The calling thread holds the monitor of a local AtomicReference
 * while it sends the question, then waits on that monitor. The callback stores the answer or logs
 * the error, and then, under the same monitor, sets a done flag and calls notifyAll. The wait ends
 * when the flag is set or after about 20 seconds.
 */
package com.inet.plugin.chatgpt.reporting;

import com.inet.annotations.InternalApi;
import com.inet.plugin.chatgpt.ChatGPTServerPlugin;
import com.inet.plugin.chatgpt.communicator.CompletionClient;
import com.inet.plugin.chatgpt.communicator.ChatReply;
import com.inet.report.formula.UserDefinedFunction;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * User Defined Function to use the ChatGPT in the report
 */
@InternalApi
public class GPTUserDefinedFunction implements UserDefinedFunction {

    private CompletionClient communicator;

    public GPTUserDefinedFunction( CompletionClient communicator ) {
        this.communicator = communicator;
    }

    /**
     * Returns the answer text. Returns null if the reply carried an error or no reply came within
     * 20 seconds, and an empty string if the waiting thread is interrupted.
     */
    public String gpt(String message){
        AtomicReference<String> ref = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        // The lock is taken before ask. A callback on another thread then blocks until wait
        // releases the monitor, so its notify cannot be lost. A callback run on this same thread
        // re-enters the lock and sets done before the loop starts.
        synchronized ( ref ) {
            communicator.ask( message, (ChatReply reply) -> {
                if (reply.getError() != null) {
                    ChatGPTServerPlugin.LOGGER.error("Error running formula GPT query: " + reply.getError() );
                } else {
                    ref.set( reply.getAnswer() );
                }
                synchronized ( ref ) {
                    done.set( true );
                    // Notify, because we argue that the job is complete.
                    ref.notifyAll();
                }
            } );
            try {
                // Block for at most 20 seconds to wait for a completion from the above handler.
                long deadline = System.currentTimeMillis() + 20_000;
                long remaining = 20_000;
                // Rechecking done guards against spurious wakeups. Recomputing remaining from the
                // fixed deadline keeps the total wait near 20 seconds across several wakeups.
                while( !done.get() && remaining > 0 ) {
                    ref.wait( remaining );
                    remaining = deadline - System.currentTimeMillis();
                }
                if (ref.get() == null) {
                    ChatGPTServerPlugin.LOGGER.warn("Formula GPT query result not set.");
                }
                return ref.get();
            } catch( InterruptedException e ) {
                ChatGPTServerPlugin.LOGGER.warn(e);
                // Restores the interrupt flag that the InterruptedException cleared.
                Thread.currentThread().interrupt();
                return "";
            }
        }
    }

}
