/*
 * Registers Ollama as a selectable AI provider type. getConfigProperties declares four settings,
 * each with an editor type and a default value. validate checks the stored values, and
 * createCommunicator builds an OllamaProvider from them. The keys read in createCommunicator must
 * match the names declared in getConfigProperties, or the provider receives missing values.
 */
package com.inet.plugin.ai.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.server.provider.ollama.OllamaProvider;
import com.inet.plugin.ai.structure.AIRequestSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class OllamaProviderType implements AIProviderType {

    @Override
    public @Nonnull String getName() {
        return "Ollama";
    }

    @Override
    public @Nonnull String getDisplayName() {
        return "Ollama";
    }

    @Override
    public List<AIProviderStructureSetting> getConfigProperties() {
        // The double-brace form creates a new anonymous ArrayList subclass on each call, so
        // callers get a fresh, mutable list every time.
        return new ArrayList<>() {{
            add(new AIProviderStructureSetting("ollamaURL", "SimpleText", "http://localhost:11434/api/generate"));
            add(new AIProviderStructureSetting("oauthToken", "Password",""));
            add(new AIProviderStructureSetting("ollamaModel", "SimpleText", "mistral"));
            add(new AIProviderStructureSetting("maxContentSize", "FixNumber", "0"));
        }};
    }

    @Override
    public void validate(@Nonnull ConfigValidator configValidator, @Nonnull ArrayList<ConfigValidationMsg> conditions, @Nonnull ConfigStructureSettings configStructureSettings) {
        configValidator.checkNotEmpty("ollamaURL");
        // This runs after the emptiness check, so a blank URL is reported as empty instead of as a
        // malformed URL.
        configValidator.validateHttpURL(new ConfigKey("ollamaURL"));
        configValidator.checkNotEmpty("ollamaModel");
        configValidator.checkNotEmpty("maxContentSize");
        // The lower bound 0 rejects negative sizes, and the upper bound is the largest long, so
        // the declared default "0" passes.
        configValidator.validateNumberRange(new ConfigKey("maxContentSize"), 0L, Long.MAX_VALUE);
    }

    @Override
    public Communicator createCommunicator(@Nonnull Map<@Nonnull String, @Nonnull String> settings) {
        String url = settings.get("ollamaURL");
        String model = settings.get("ollamaModel");
        // "displayname" is read from the same map although it is not among the properties declared
        // above. It is passed through as the provider's name.
        String name = settings.get("displayname");
        String token = settings.get("oauthToken");
        // The value is taken from the map through AIRequestSettings, not parsed here.
        long max = AIRequestSettings.getMaxContentSize(settings);
        return new OllamaProvider(url, model, name, token, max);
    }
}
