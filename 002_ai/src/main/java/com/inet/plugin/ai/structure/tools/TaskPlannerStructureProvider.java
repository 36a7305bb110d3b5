/*
 * Adds a task planner page to the AI configuration, where each registered AITool extension can be
 * switched on or off. Each add method answers only for the key it owns: the AI group, then the
 * task planner category, then its tools property group, then the properties inside it. The on/off
 * flags of all tools share one JSON map stored under taskPlannerConfigKey. addPropertiesTo reads
 * that map to set each checkbox, and save rewrites it when one checkbox changes. addConditionsTo
 * shows either the intro label or the no-tools label, depending on whether any tool is registered.
 */
package com.inet.plugin.ai.structure.tools;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ai.api.AITool;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TaskPlannerStructureProvider extends AbstractStructureProvider {

    /**
     * The stored value is a JSON object that maps a tool id, meaning class name plus "." plus tool
     * name, to true or false. Ids missing from the object count as enabled.
     */
    public static final ConfigKey taskPlannerConfigKey = new ConfigKey("ai.tools.taskplanner", "{}", Map.class);

    public TaskPlannerStructureProvider() {
        super("com.inet.plugin.ai.structure.i18n.ConfigStructure");
    }

    @Override
    public void addGroupsTo(@Nonnull Set<ConfigGroup> set, boolean b, @Nonnull ConfigStructureSettings configStructureSettings) {
        // The AI group is added on every call, regardless of the flag or the settings.
        set.add(new ConfigGroup(103, "categorygroup.ai", translate(configStructureSettings, "categorygroup.ai"), null));
    }

    @Override
    public void addCategoriesTo(@Nonnull Set<ConfigCategory> set, @Nonnull String s, boolean b, @Nonnull ConfigStructureSettings configStructureSettings) {
        // The task planner category appears only when at least one AITool extension is registered.
        if("categorygroup.ai".equals(s) && DynamicExtensionManager.getInstance().get(AITool.class).size() > 0) {
            set.add(new ConfigCategory(502, "category.ai.taskplanner", translate(configStructureSettings, "category.ai.taskplanner"), "ai-integration.taskplanner"));
        }
    }

    @Override
    public @Nullable URL getCategoryIcon(@Nonnull String s) {
        if("category.ai.taskplanner".equals(s)) {
            // The icon is resolved relative to this class's package.
            return getClass().getResource("ai_taskplanner_48.svg");
        }
        return null;
    }

    @Override
    public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> set, @Nonnull String s, boolean b, @Nonnull ConfigStructureSettings configStructureSettings) {
        if("category.ai.taskplanner".equals(s)) {
            set.add(new ConfigPropertyGroup(100, "group.ai.taskplanner.tools", translate(configStructureSettings, "group.ai.taskplanner.tools")));
        }
    }

    @Override
    public void addPropertiesTo(@Nonnull Set<ConfigProperty> set, @Nonnull String s, boolean b, @Nonnull ConfigStructureSettings configStructureSettings) {
        if("group.ai.taskplanner.tools".equals(s)) {
            // The counter sets display order: the two labels take positions 0 and 1, and tools
            // follow from 2 in sorted order.
            int i = 0;
            set.add(new ConfigProperty(i++, "taskplanner.tools.description", "Label", translate(configStructureSettings, "taskplanner.tools.description"), null, null, null));
            set.add(new ConfigProperty(i++, "notools.description", "Label", translate(configStructureSettings, "notools.description"), null, null, null));

            Json json = new Json();
            Map<String, Boolean> tools;
            // If the stored JSON cannot be read, the map falls back to empty, so every tool is
            // shown as enabled.
            try {
                tools = json.fromJson(configStructureSettings.getValue(taskPlannerConfigKey), new JsonParameterizedType(Map.class, new Type[]{String.class, Boolean.class}), new HashMap<>());
            } catch(Exception e) {
                tools = new HashMap<>();
            }

            var tnames = DynamicExtensionManager.getInstance().get(AITool.class);
            // Tools are ordered by getName using String.compareTo, which is case-sensitive: "Zeta"
            // sorts before "alpha".
            tnames.sort(new Comparator() {
                public int compareByName(AITool left, AITool right) {
                    return left.getName().compareTo(right.getName());
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareByName((AITool)o1, (AITool)o2);
                }
            });
            for(final AITool tool : tnames) {
                // The property key is the tool id plus ".taskplannerenabled". For class com.x.Foo
                // with name "search" it is "com.x.Foo.search.taskplannerenabled". save strips the
                // suffix again to get the map key.
                String name = tool.getClass().getName()+"."+tool.getName()+".taskplannerenabled";
                // Tools without an entry in the stored map default to true.
                Boolean value = tools.getOrDefault(tool.getClass().getName()+"."+tool.getName(), true);
                set.add(new BooleanConfigProperty(i++, name, "Boolean", tool.getName(), null, tool.getDescription(), value));
            }
        }
    }

    @Override
    public void validate(@Nullable String s, @Nonnull ArrayList<ConfigValidationMsg> arrayList, @Nonnull ArrayList<ConfigConditionAction> arrayList1, @Nonnull ConfigStructureSettings configStructureSettings) {

    }

    @Override
    public void addConditionsTo(@Nonnull List<ConfigConditionAction> list, @Nonnull String s, boolean b, @Nonnull ConfigStructureSettings configStructureSettings) {
        ConditionGenerator generator = new ConditionGenerator();
        // Conditions are produced only for the task planner category. Other keys add nothing.
        if(s.equals("category.ai.taskplanner")) {
            var tnames = DynamicExtensionManager.getInstance().get(AITool.class);

            var alwaysFalse = generator.alwaysFalse();
            var alwaysTrue = generator.alwaysTrue();

            // Exactly one of the two labels is visible. With no tools the intro label is hidden
            // and the no-tools label is shown; otherwise it is the reverse.
            if(tnames.size()==0) {
                list.add(generator.visibleActionFor(alwaysFalse, "taskplanner.tools.description"));
                list.add(generator.visibleActionFor(alwaysTrue, "notools.description"));
            } else {
                list.add(generator.visibleActionFor(alwaysTrue, "taskplanner.tools.description"));
                list.add(generator.visibleActionFor(alwaysFalse, "notools.description"));
            }
        }
    }

    @Override
    public ConfigStructure.SaveState save(String key, String newValue, @Nonnull ConfigStructureSettings configStructureSettings) {
        // Only the tool checkboxes end in this suffix. Every other key returns NONE without
        // touching the stored map.
        if(key.endsWith(".taskplannerenabled")) {
            // "com.x.Foo.search.taskplannerenabled" becomes "com.x.Foo.search", the same id that
            // addPropertiesTo looks up.
            key = key.substring(0, key.length()-".taskplannerenabled".length());

            Json json = new Json();
            Map<String, Boolean> tools;
            // The current map is read again before writing, so changing one tool keeps the stored
            // flags of all the others.
            try {
                tools = json.fromJson(configStructureSettings.getValue(taskPlannerConfigKey), new JsonParameterizedType(Map.class, new Type[]{String.class, Boolean.class}), new HashMap<>());
            } catch(Exception e) {
                tools = new HashMap<>();
            }

            // Boolean.valueOf yields true only for "true", ignoring case. Any other text,
            // including null, stores false.
            tools.put(key, Boolean.valueOf(newValue));

            // The whole map is serialized and saved back under the single key.
            configStructureSettings.save(taskPlannerConfigKey, json.toJson(tools));
            return ConfigStructure.SaveState.SAVE;
        }
        return ConfigStructure.SaveState.NONE;
    }
}
