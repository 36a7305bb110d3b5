/*
 * Builds the configuration page for AI providers: a category under the communication group, one
 * property group with the sortable provider list and the anonymize checkbox, and one row action
 * per registered provider type. The provider list lives as a JSON string under PROVIDERS_KEY.
 * buildProvidersProperty reads it and decrypts API keys for the form, validate reads it to find
 * duplicate names, and save writes it back with GPT keys encrypted again. The connection check
 * sends a test prompt and blocks, up to getActionTimeout, until the asynchronous result handler
 * reports back.
 */
package com.inet.plugin.ai.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.Encryption;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.chatgpt.ChatGptConnection;
import com.inet.plugin.ai.core.ConnectionResultHandler;
import com.inet.plugin.ai.llamacpp.LlamaCppChatModel;
import com.inet.plugin.ai.ollama.OllamaProvider;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration structure for the AI provider connections.
 */
public class AIProviderStructure extends AbstractStructureProvider {


    /**
     * Stored as a JSON array string whose entries map onto AIProvider fields; the default "[]"
     * means no providers.
     */
    public static final ConfigKey PROVIDERS_KEY = new ConfigKey("ai.providers", "[]", String.class);

    /**
     * Boolean flag, default true, shown as a checkbox below the provider list.
     */
    public static final ConfigKey ANONYMIZE_KEY = new ConfigKey("chatgpt.anonymize", "true", Boolean.class);

    /**
     * @see com.inet.config.structure.provider.ConfigStructureProvider#addGroupsTo(java.util.Set,boolean,com.inet.config.structure.provider.ConfigStructureSettings)
     */
    @Override
    public void addGroupsTo(@Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        groups.add(getCommunicationGroup(settings));
    }

    /**
     * @see com.inet.config.structure.provider.ConfigStructureProvider#addCategoriesTo(java.util.Set,java.lang.String,boolean,com.inet.config.structure.provider.ConfigStructureSettings)
     */
    @Override
    public void addCategoriesTo(@Nonnull Set<ConfigCategory> categories, @Nonnull String parentGroup, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        // Only the communication group receives the AI provider category; other parent groups are
        // left unchanged.
        switch (parentGroup) {
            case "categorygroup.communication": {
                // Order 200 and key "category.aiprovider", the key that getCategoryIcon,
                // addPropertyGroupsTo and validate match on.
                categories.add(new ConfigCategory(200, "category.aiprovider",
                        translate(settings, "category.aiprovider"), "communication.ai-connections"));
                break;
            }
        }
    }

    /**
     * @param categoryKey the given key from the return of
     *            {@link #addCategoriesTo(Set, String, boolean, ConfigStructureSettings)}
     * @return the url of an icon
     */
    @Override
    public URL getCategoryIcon(@Nonnull String categoryKey) {
        // Any category other than the AI provider one gets no icon.
        switch (categoryKey) {
            case "category.aiprovider":
                return getClass().getResource("/com/inet/plugin/ai/pluginai_config_48.png");
            default:
                return null;
        }
    }

    /**
     * @see com.inet.config.structure.provider.ConfigStructureProvider#addPropertyGroupsTo(java.util.Set,java.lang.String,boolean,com.inet.config.structure.provider.ConfigStructureSettings)
     */
    @Override
    public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String parentCategory, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        switch (parentCategory) {
            case "category.aiprovider":
                // The single property group whose key addPropertiesTo answers with the provider
                // list.
                propertyGroups.add(new ConfigPropertyGroup(100, "group.aiprovider",
                        AIServerPlugin.MSG.getMsg("aiprovider.title")));
                break;
        }
    }

    /**
     * @see com.inet.config.structure.provider.ConfigStructureProvider#addPropertiesTo(java.util.Set,java.lang.String,boolean,com.inet.config.structure.provider.ConfigStructureSettings)
     */
    @Override
    public void addPropertiesTo(@Nonnull Set<ConfigProperty> properties, @Nonnull String parentGroup, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        switch (parentGroup) {
            case "group.aiprovider":
                properties.add(buildProvidersProperty(settings));
                addBooleanTo(properties, ANONYMIZE_KEY, settings);
                break;
        }
    }

    @Nonnull
    private ItemListConfigProperty buildProvidersProperty(@Nonnull ConfigStructureSettings settings) {
        // The form group, row-action button and category all share this key, and validate uses it
        // to recognise the per-provider form.
        String subcategoryKey = "ai-provider.action";

        // Parse the providers from the stored value or return an empty list
        ArrayList<AIProvider> providers;
        // A stored value that cannot be parsed leaves an empty list, so the page still renders.
        try {
            String config = settings.getValue(PROVIDERS_KEY);

            providers = new Json().fromJson(config,
                    new JsonParameterizedType(ArrayList.class, AIProvider.class), new HashMap<>());

            // stored providers are not new; the API key is shown decrypted in the form
            providers.forEach((p) -> {
                // Marking stored entries as not new makes validate skip the duplicate-name check
                // when an existing entry is edited, so it is not compared with itself.
                p.newlyCreated = false;
                try {
                    // The form shows the plain key; save encrypts it again, so load and save must
                    // stay symmetric.
                    p.apikey = Encryption.decrypt(p.apikey);
                } catch (Exception e) {
                    p.apikey = null; // a key that cannot be decrypted has to be entered again
                }
            });
        } catch (Exception e) {
            // if we failed to read the providers create a new list
            providers = new ArrayList<>();
        }

        // list with all available provider types to generate the provider-related menu-items and form-elements
        List<ProviderType> pluginList = ServerPluginManager.getInstance().get(ProviderType.class);

        // Property groups shown in the form of a provider
        List<ConfigProperty> openActionShownProperties = new ArrayList<>();
        // This same list is reused for every row action: group 0 holds the provider fields and
        // group 1 holds the connection check button.
        openActionShownProperties.add(new ConfigPropertyGroup(0, subcategoryKey));
        openActionShownProperties.add(new ConfigPropertyGroup(1, "ACTION_CHECK_CONNECTION",
                AIServerPlugin.MSG.getMsg("ai.checkConnection"),
                new ConfigAction("ACTION_CHECK_CONNECTION",
                        AIServerPlugin.MSG.getMsg("ai.checkConnection2"))));

        List<ConfigRowAction> rowActions = new ArrayList<>();

        for (ProviderType type : pluginList) {
            // All Provider properties shown for the specific provider row action, mapped by their action key
            HashMap<String, List<ConfigProperty>> providerActionProperties = new HashMap<>();

            // All properties of the provider type. will be shown if the specific provider row action is called
            List<ConfigProperty> subAction = new ArrayList<>();

            // The hidden key identifies the provider type; the row condition, validate, action and
            // save all branch on it.
            addTo(subAction, "key", "Hidden", type.getKey(), settings);
            // A freshly added entry submits "true" here, which is what turns on the duplicate-name
            // check in validate.
            addTo(subAction, "newlyCreated", "Hidden", "true", settings);
            addTo(subAction, "displayname", "SimpleText", type.getDisplayName(), settings);

            // Provider-specific fields and their defaults; a type that matches none of these
            // classes gets only key, newlyCreated and displayname.
            if (type instanceof GptProvider) {
                addTo(subAction, "apikey", "Password", "", settings);
                addTo(subAction, "openaisystemprompt", "MultiLineText", "", settings);
                addTo(subAction, "gptmodel", "SimpleText", "gpt-3.5-turbo", settings);
            } else if (type instanceof OllamaProviderType) {
                addTo(subAction, "ollamaURL", "SimpleText", "http://localhost:11434/api/generate", settings);
                addTo(subAction, "ollamaModel", "SimpleText", "mistral", settings);
            } else if (type instanceof LlamaCppProvider) {
                addTo(subAction, "llamaCppURL", "SimpleText", "http://localhost:8080/completion", settings);
                // The default "256" matches the fallback in AIProvider.getNPredict.
                addTo(subAction, "nPredict", "SimpleText", "256", settings);
            }
            // add group with a key, button name and properties to the action which will open the form
            providerActionProperties.put(subcategoryKey, subAction);
            // The check-connection group adds no fields of its own, only the button.
            providerActionProperties.put("ACTION_CHECK_CONNECTION", new ArrayList<>());

            // Create the row action for the editing of the specific provider
            List<ConfigProperty> rowActionProperties = new ArrayList<>();
            // The action applies to list rows whose key equals this type's key.
            ConfigCondition provider = new ConfigCondition(ConfigCondition.Operation.Equals, new Object[]{"key", type.getKey()});
            ConfigAction eitherAction = new ConfigAction(subcategoryKey, type.getDisplayName());
            // The path is "communication.ai-connections." plus the type key, so a key "Ollama"
            // gives "communication.ai-connections.Ollama".
            ConfigCategory category = new ConfigCategory(0, subcategoryKey, type.getDisplayName(),
                    "communication.ai-connections" + "." + type.getKey());

            ConfigRowAction rowAction = new ConfigRowAction(eitherAction, provider, category, openActionShownProperties, providerActionProperties, rowActionProperties);
            // Several entries of the same provider type may be added.
            rowAction.setAddMultipleEntriesAllowed(true);
            rowActions.add(rowAction);
        }

        // Set rowActions in the ItemListConfigProperty
        ItemListConfigProperty itemListConfigProperty = new ItemListConfigProperty(
                0,
                PROVIDERS_KEY.getKey(),
                "ItemListAIProvider",
                providers,
                translate(settings, "add"),
                rowActions.toArray(new ConfigRowAction[rowActions.size()]));

        // the order of AIProviders should be kept, therefore it can be changed with the sort icon
        itemListConfigProperty.setManuallySortable(true);

        // The manual sort order matters because ConfigProviderRegistry treats the first stored
        // entry as the default provider.
        return itemListConfigProperty;
    }

    @Override
    public void validate(@Nullable String subCategoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull
            ArrayList<ConfigConditionAction> conditionActions, @Nonnull ConfigStructureSettings settings) {

        // Two scopes: the form of one provider ("ai-provider.action") and the whole category,
        // which checks the full list.
        if ("ai-provider.action".equals(subCategoryKey)) {
            ConfigValidator cv = new ConfigValidator(messages, settings);

            ArrayList<AIProvider> providers;
            // check for duplicate names
            if ("true".equals(settings.getValue("newlyCreated"))) {
                try {
                    String config = settings.getValue(PROVIDERS_KEY);

                    providers = new Json().fromJson(config,
                            new JsonParameterizedType(ArrayList.class, AIProvider.class), new HashMap<>());
                } catch (Exception e) {
                    // if we failed to read the providers create a new list
                    providers = new ArrayList<>();
                }

                // This comparison is case-sensitive, so "Bot" next to a stored "bot" passes here
                // and is only caught by the lower-cased check on the category.
                boolean hasDuplicates = providers.stream().anyMatch(
                        (p) -> p.getDisplayName().equals(settings.getValue("displayname"))
                );
                if (hasDuplicates) {
                    messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                            AIServerPlugin.MSG.getMsg("ai.duplicatename"), "displayname"));
                }
            }

            // A display name is required for every type.
            cv.checkNotEmpty("displayname");
            // The key decides which fields are required; any key other than "Ollama" and
            // "Llama.cpp" is treated like GPT and needs gptmodel. nPredict is only checked for
            // being non-empty, and a non-numeric value is reported by the connection check
            // instead.
            if ("Ollama".equals(settings.getValue("key"))) {
                cv.checkNotEmpty( "ollamaURL");
                cv.validateHttpURL(new ConfigKey("ollamaURL"));
                cv.checkNotEmpty("ollamaModel");
            } else if ("Llama.cpp".equals(settings.getValue("key"))) {
                cv.checkNotEmpty( "llamaCppURL");
                cv.checkNotEmpty("nPredict");
            } else {
                cv.checkNotEmpty("gptmodel");
            }
        } else if ("category.aiprovider".equals(subCategoryKey)) {
            // check for duplicate names
            ArrayList<AIProvider> providers;
            try {
                String config = settings.getValue(PROVIDERS_KEY);

                providers = new Json().fromJson(config,
                        new JsonParameterizedType(ArrayList.class, AIProvider.class), new HashMap<>());
            } catch (Exception e) {
                // if we failed to read the providers create a new list
                providers = new ArrayList<>();
            }

            // Counts distinct lower-cased names: "Bot", "bot" and "X" give 2 distinct names for 3
            // entries, so an invalid message is attached to PROVIDERS_KEY.
            int uniqueNames = (int) providers.stream().map(
                    (p) -> p.getDisplayName().toLowerCase()
            ).distinct().count();
            boolean hasDuplicateProviders = uniqueNames < providers.size();
            if (hasDuplicateProviders) {
                messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                        AIServerPlugin.MSG.getMsg("ai.duplicatename"), PROVIDERS_KEY));
            }
        }


    }

    @Override
    public ConfigStructure.SaveState save(String key, String value, @Nonnull ConfigStructureSettings settings) {
        // Only the provider list is handled here; every other key goes to the default save of the
        // base class.
        switch (key) {
            case "ai.providers": {
                // Encrypt the API key before saving it
                Json json = new Json();
                // Entries are parsed as plain maps instead of AIProvider so that every field is
                // written back unchanged. peek edits each map in place, and only GPT entries get
                // their apikey encrypted, reversing the decryption done when the form was filled.
                ArrayList<HashMap> list = ((ArrayList<HashMap>) json.fromJson(value, new JsonParameterizedType(ArrayList.class, HashMap.class), new HashMap<>()))
                        .stream()
                        .peek((p) -> {
                            if ("GPT".equals(p.get("key"))) {
                                p.put("apikey", Encryption.encrypt((String) p.get("apikey")));
                            }
                        })
                        .collect(Collectors.toCollection(ArrayList::new));
                value = json.toJson(list);

                // The rewritten JSON with encrypted keys is stored directly, so the raw form value
                // with plain keys is never saved.
                settings.save(PROVIDERS_KEY, value);
                return ConfigStructure.SaveState.SAVE;
            }
        }
        return super.save(key, value, settings);
    }

    @Override
    public void action(@Nonnull String actionKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                       @Nonnull ConfigStructureSettings settings) {
        // Only ACTION_CHECK_CONNECTION does anything; any other action key is ignored.
        switch (actionKey) {
            default:
                if (actionKey.equals("ACTION_CHECK_CONNECTION")) {
                    // Monitor shared by the result handler and the thread waiting for it.
                    final Object finished = new Object();
                    // Set under the lock once the request thread stops waiting, so late results are dropped.
                    final boolean[] done = { false };

                    // May run on another thread; a non-empty response counts as connected, and
                    // anything else reports the handler's error text.
                    ConnectionResultHandler resultHandler = result -> {
                        synchronized (finished) {
                            if (done[0]) {
                                return;
                            }
                            if (result.getResponse() != null && !result.getResponse().isEmpty()) {
                                messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Valid,
                                        translate(settings, "ai.connected"), ""));
                            } else {
                                messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "ai.notconnection",
                                        result.getError()), ""));
                            }
                            // wake up the thread waiting for the result
                            finished.notifyAll();
                        }
                    };

                    // The lock is held while the request starts, so a handler that answers at once
                    // blocks until wait releases the lock and its notify cannot come before the
                    // wait.
                    synchronized (finished) {
                        if ("Ollama".equals(settings.getValue("key"))) {
                            String url = settings.getValue("ollamaURL");
                            String ollamaModel = settings.getValue("ollamaModel");
                            String displayname = settings.getValue("displayname");
                            // A short fixed prompt is enough to prove the endpoint answers.
                            new OllamaProvider(url, ollamaModel, displayname).query("say hi", resultHandler);
                        } else if ("Llama.cpp".equals(settings.getValue("key"))) {
                            String url = settings.getValue("llamaCppURL");
                            String nPredict = settings.getValue("nPredict");
                            String displayname = settings.getValue("displayname");
                            Integer tokens;
                            // A non-numeric token count is reported on the nPredict field and no
                            // request is sent; done is set so nothing else is added.
                            try {
                                tokens = Integer.valueOf(nPredict);
                            } catch (NumberFormatException e) {
                                messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "ai.notconnection",
                                        e.getMessage()), "nPredict"));
                                done[0] = true;
                                return;
                            }
                            new LlamaCppChatModel(url, tokens, displayname).chat("say hi", resultHandler);
                        } else {
                            String systemPrompt = settings.getValue("openaisystemprompt");
                            String gptModel = settings.getValue("gptmodel");
                            String apiKey = settings.getValue("apikey");
                            String displayname = settings.getValue("displayname");
                            new ChatGptConnection(systemPrompt, gptModel, apiKey, displayname).chat("say hi", resultHandler);
                        }

                        try {
                            // Waits at most getActionTimeout milliseconds; wait releases the lock
                            // so the handler can add its message and notify.
                            finished.wait(getActionTimeout());
                        } catch (InterruptedException e) {
                            AIServerPlugin.LOGGER.error(e);
                        }

                        // An empty message list means no result came in time, so a timeout message
                        // is reported.
                        if (messages.isEmpty()) {
                            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                    translate(settings, "ai.timeout"), ""));
                        }
                        // From here on, late handler calls return without touching messages, which
                        // the caller may already be reading.
                        done[0] = true;
                    }
                }
        }
    }

    /**
     * 30000 ms, 30 seconds; protected so a subclass can change the wait.
     */
    protected long getActionTimeout() {
        return 30000;
    }
}
