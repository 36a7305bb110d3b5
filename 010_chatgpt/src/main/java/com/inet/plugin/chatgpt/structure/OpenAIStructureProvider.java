/*
 * Config structure provider that adds a ChatGPT category to the communication category group, and
 * inside it the "cowork.gpt.settings" property group holding the API key and the anonymize flag.
 * The API key is stored encrypted: save encrypts it on the way in, and addPropertiesTo decrypts
 * the stored value for a password field. The system prompt and model keys are declared here too,
 * but SettingsStructureProvider is what places them into the same group.
 */
package com.inet.plugin.chatgpt.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.util.Encryption;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OpenAIStructureProvider extends AbstractStructureProvider {

    /**
     * Defaults to an empty key.
     */
    public static final ConfigKey openAiKey = new ConfigKey( "chatgpt.openaikey", "", String.class);
    public static final ConfigKey systemPrompt = new ConfigKey( "chatgpt.openaisystemprompt",
            "You are a helpful assistant that will do its best to fulfill the user request.",
            String.class);

    /**
     * Default model name, used until the model setting is changed.
     */
    public static final ConfigKey model = new ConfigKey( "chatgpt.gptmodel", "gpt-3.5-turbo", String.class);
    /**
     * Anonymization is on by default.
     */
    public static final ConfigKey anonymize = new ConfigKey("chatgpt.anonymize", "true", Boolean.class);


    @Override
    public void addGroupsTo(@Nonnull Set<ConfigGroup> configGroups, boolean b, @Nonnull ConfigStructureSettings configStructureSettings) {

    }

    @Override
    public void addCategoriesTo(@Nonnull Set<ConfigCategory> set, @Nonnull String key, boolean b, @Nonnull ConfigStructureSettings configStructureSettings) {
        // Only the "categorygroup.communication" group gets the ChatGPT category, keyed
        // "cowork.gpt". Every other key adds nothing.
        switch (key) {
            case "categorygroup.communication" -> {
                set.add(new ConfigCategory(199, "cowork.gpt", "ChatGPT", "communication.chatgpt"));
            }
        }
    }

    @Override
    public URL getCategoryIcon(@Nonnull String key) {
        // The icon is supplied only for "cowork.gpt". Any other category gets null.
        if ("cowork.gpt".equals( key ) ) {
            return getClass().getResource("/com/inet/plugin/chatgpt/pluginchatgpt_config_48.png");
        }
        return null;
    }

    @Override
    public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> set, @Nonnull String s, boolean b, @Nonnull ConfigStructureSettings configStructureSettings) {
        switch (s) {
            case "cowork.gpt" -> {
                // This group key is also matched by SettingsStructureProvider and by this class's
                // addPropertiesTo.
                set.add(new ConfigPropertyGroup(100, "cowork.gpt.settings"));
            }
        }
    }

    @Override
    public void addPropertiesTo(@Nonnull Set<ConfigProperty> set, @Nonnull String s, boolean b, @Nonnull ConfigStructureSettings configStructureSettings) {
        if ("cowork.gpt.settings".equals( s )) {
            // Shown as a Password field filled with the decrypted stored key, so the stored value
            // must be in Encryption's format.
            addTo(set,
                    openAiKey.getKey(),
                    "Password",
                    Encryption.decrypt( configStructureSettings.getValue(openAiKey) ),
                    configStructureSettings);
            addBooleanTo(set, anonymize, configStructureSettings);
        }
    }

    @Override
    public void validate(@Nullable String s, @Nonnull ArrayList<ConfigValidationMsg> arrayList, @Nonnull ArrayList<ConfigConditionAction> arrayList1, @Nonnull ConfigStructureSettings configStructureSettings) {

    }

    @Override
    public ConfigStructure.SaveState save(String key, String value, @Nonnull ConfigStructureSettings settings) {
        // Only the API key is encrypted before saving. Every other key is saved by the superclass.
        if ( key.equals( openAiKey.getKey() ) ) {
            settings.save( key, Encryption.encrypt( value ) );
            return ConfigStructure.SaveState.SAVE;
        }
        return super.save(key, value, settings);

    }
}
