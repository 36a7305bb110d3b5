package com.inet.plugin.ai.reporting;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.core.AIChatClient;
import com.inet.plugin.ai.structure.AIProvider;
import com.inet.plugin.ai.structure.AIProviderRegistry;
import com.inet.plugin.ai.structure.AIProviderStructure;
import com.inet.report.formula.UserDefinedFunction;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Custom formula function registered with reporting to run {@code GPT} and
 * {@code AI} formulas against configured AI providers.
 */
@InternalApi
public class AIUserDefinedFunction implements UserDefinedFunction {

    private static final ConfigValue<String> providerConfig = new ConfigValue<>(
            AIProviderStructure.PROVIDERS_KEY);

    private final AIProviderRegistry accessor;

    /**
     * Creates the user-defined function provider.
     *
     * @param accessor config/provider accessor
     */
    public AIUserDefinedFunction(AIProviderRegistry accessor) {
        super();
        this.accessor = accessor;
    }

    /**
     * @param query question prompt
     * @return GPT answer string
     */
    public String gpt(String query) {
        // Uses the first provider whose key is "GPT". If there is none, it throws an
        // IllegalStateException carrying that message.
        AIProvider gpt = getProviders().stream().filter(p -> "GPT".equals(p.getKey())).findFirst()
                .orElseThrow(() -> new IllegalStateException(AIServerPlugin.MSG.getMsg("reporting.nogpt")));
        return ai(query, gpt.getDisplayName());
    }

    /**
     * Throws instead of returning an empty list, so callers may take element 0.
     */
    private ArrayList<AIProvider> getProviders() {
        ArrayList<AIProvider> all = accessor.getProviders();
        if (all.isEmpty()) {
            throw new IllegalStateException(AIServerPlugin.MSG.getMsg("reporting.noprovider"));
        }
        return all;
    }

    public String ai(String query) {
        return ai(query, getProviders().get(0).getDisplayName());
    }

    public String ai(String query, String aiConnectionProvider) {
        AIProvider provider = accessor.findProvider(aiConnectionProvider);

        AtomicReference<String> result = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        // The callback marks completion under the lock before notifying, so a notify that fires
        // before wait() is not lost.
        synchronized (result) {
            AIChatClient.forProvider(provider).query(query, r -> {
                if (r.getError() != null) {
                    AIServerPlugin.LOGGER.error("Error running formula GPT query: " + r.getError());
                } else {
                    result.set(r.getText());
                }
                synchronized (result) {
                    done.set(true);
                    result.notifyAll();
                }
            });

            try {
                // Waits at most 20 seconds; a later answer is dropped and null is returned.
                // Provider errors are only logged, so they also yield null. Interruption yields
                // "".
                long deadline = System.currentTimeMillis() + 20000;
                long remaining = 20000;
                while (!done.get() && remaining > 0) {
                    result.wait(remaining);
                    remaining = deadline - System.currentTimeMillis();
                }
                if (result.get() == null) {
                    AIServerPlugin.LOGGER.warn("Formula GPT query result not set.");
                }
                return result.get();
            } catch (InterruptedException e) {
                AIServerPlugin.LOGGER.warn(e);
                Thread.currentThread().interrupt();
            }
            return "";
        }
    }

}
