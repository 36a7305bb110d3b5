/*
 * Adds the system prompt and model fields to the "cowork.gpt.settings" property group. Its other
 * hooks add nothing, and getCategoryIcon returns null. The category and the group themselves come
 * from OpenAIStructureProvider, so these fields appear only where that provider has created the
 * group. The ConfigKeys it uses are also declared there, with their defaults.
 */
package com.inet.plugin.chatgpt.structure;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SettingsStructureProvider extends AbstractStructureProvider {

    @Override
    public void addGroupsTo(@Nonnull Set<ConfigGroup> configGroups, boolean b, @Nonnull ConfigStructureSettings configStructureSettings) {

    }

    @Override
    public void addCategoriesTo(@Nonnull Set<ConfigCategory> set, @Nonnull String s, boolean b, @Nonnull ConfigStructureSettings configStructureSettings) {

    }

    /**
     * Returns null for every key, because this provider adds no categories of its own.
     */
    @Override
    public URL getCategoryIcon(@Nonnull String s) {
        return null;
    }

    @Override
    public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> set, @Nonnull String s, boolean b, @Nonnull ConfigStructureSettings configStructureSettings) {

    }

    @Override
    public void addPropertiesTo(@Nonnull Set<ConfigProperty> set, @Nonnull String s, boolean b, @Nonnull ConfigStructureSettings configStructureSettings) {
        // This string must equal the group key created in OpenAIStructureProvider, or the fields
        // are never added.
        if ("cowork.gpt.settings".equals(s)) {
            addTo(set, OpenAIStructureProvider.systemPrompt, configStructureSettings);
            addTo(set, OpenAIStructureProvider.model, configStructureSettings);
        }
    }

    @Override
    public void validate(@Nullable String s, @Nonnull ArrayList<ConfigValidationMsg> arrayList, @Nonnull ArrayList<ConfigConditionAction> arrayList1, @Nonnull ConfigStructureSettings configStructureSettings) {

    }
}
