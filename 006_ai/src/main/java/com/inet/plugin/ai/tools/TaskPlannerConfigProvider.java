package com.inet.plugin.ai.tools;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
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

/**
 * Provides a configuration structure for the AI Task Planner tools.
 * This class allows administrators to enable or disable specific tools
 * that are used by the Task Planner.
 */
public class TaskPlannerConfigProvider extends AbstractStructureProvider {

    /**
     * The key used to store the status of Task Planner tools.
     * The value is a Map containing tool keys and their enabled status.
     */
    public static final ConfigKey taskPlannerKey = new ConfigKey("ai.tools.taskplanner", "{}", Map.class);

    /**
     * Default constructor.
     * Uses "ConfigStructure" as the base I18N file.
     */
    public TaskPlannerConfigProvider() {
        super("com.inet.plugin.ai.structure.i18n.ConfigStructure");
    }

    @Override
    public void addGroupsTo(@Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        // The same group key and order 103 are also added by McpServersConfigProvider, so both
        // categories appear under one AI group.
        groups.add(new ConfigGroup(103, "categorygroup.ai", translate(settings, "categorygroup.ai"), null));
    }

    @Override
    public void addCategoriesTo(@Nonnull Set<ConfigCategory> categories, @Nonnull String groupName, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        if ("categorygroup.ai".equals(groupName)) {
            // Only add category if there are AITools registered, as these are what we toggle here.
            if (DynamicExtensionManager.getInstance().get(AITool.class).size() > 0) {
                categories.add(new ConfigCategory(502, "category.ai.taskplanner", translate(settings, "category.ai.taskplanner"), "ai-integration.taskplanner"));
            }
        }
    }

    @Override
    @Nullable
    public URL getCategoryIcon(@Nonnull String key) {
        if ("category.ai.taskplanner".equals(key)) {
            // The icon is resolved relative to this class's package.
            return getClass().getResource("ai_taskplanner_48.svg");
        }
        return null;
    }

    @Override
    public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> groups, @Nonnull String category, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        if ("category.ai.taskplanner".equals(category)) {
            groups.add(new ConfigPropertyGroup(100, "group.ai.taskplanner.tools", translate(settings, "group.ai.taskplanner.tools")));
        }
    }

    @Override
    public void addPropertiesTo(@Nonnull Set<ConfigProperty> properties, @Nonnull String group, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        if ("group.ai.taskplanner.tools".equals(group)) {
            // idx sets display order: the two labels take 0 and 1, and tool toggles follow from 2
            // in name order.
            int idx = 0;

            // Description labels shown depending on whether tools are registered or not.
            properties.add(new ConfigProperty(idx++, "taskplanner.tools.description", "Label", translate(settings, "taskplanner.tools.description"), null, null, null));
            // Both labels are always added. addConditionsTo decides which one is visible.
            properties.add(new ConfigProperty(idx++, "notools.description", "Label", translate(settings, "notools.description"), null, null, null));

            Json json = new Json();
            Map<String, Boolean> tools;
            try {
                // A stored value that fails to parse is treated as an empty map, so every tool
                // then shows as enabled.
                tools = json.fromJson(settings.getValue(taskPlannerKey), new JsonParameterizedType(Map.class, new Type[] { String.class, Boolean.class }), new HashMap<>());
            } catch (Exception e) {
                tools = new HashMap<>();
            }

            List<AITool> toolList = DynamicExtensionManager.getInstance().get(AITool.class);
            // Sort tools alphabetically by name.
            toolList.sort(new Comparator<AITool>() {
                public int compare(AITool o1, AITool o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });

            // The map key is "<class name>.<tool name>". The property key adds
            // ".taskplannerenabled", which save() strips to get back to this map key. Two tools
            // sharing class and name map to one entry.
            for (AITool tool : toolList) {
                // Generate a unique key for this specific tool activation property.
                String key = tool.getClass().getName() + "." + tool.getName() + ".taskplannerenabled";
                // Default to true if no configuration exists yet.
                Boolean enabled = tools.getOrDefault(tool.getClass().getName() + "." + tool.getName(), Boolean.TRUE);
                // Add a toggle switch for the tool.
                properties.add(new BooleanConfigProperty(idx++, key, "Boolean", tool.getName(), null, tool.getDescription(), enabled));
            }
        }
    }

    @Override
    public void validate(@Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> msgs, @Nonnull ArrayList<ConfigConditionAction> configs, @Nonnull ConfigStructureSettings settings) {
        // No specific validation for task planner tools.
    }

    @Override
    public void addConditionsTo(@Nonnull List<ConfigConditionAction> ret, @Nonnull String category, boolean isExtended, @Nonnull ConfigStructureSettings settings) {
        ConditionGenerator gen = new ConditionGenerator();
        if (category.equals("category.ai.taskplanner")) {
            List<AITool> toolList = DynamicExtensionManager.getInstance().get(AITool.class);

            ConfigCondition falseCondition = gen.alwaysFalse();
            ConfigCondition trueCondition = gen.alwaysTrue();

            // The two labels always get opposite visibility, chosen only by whether any AITool is
            // registered.
            if (toolList.size() == 0) {
                // Show the 'no tools' message and hide the tools description.
                ret.add(gen.visibleActionFor(falseCondition, "taskplanner.tools.description"));
                ret.add(gen.visibleActionFor(trueCondition, "notools.description"));
            } else {
                // Show the tools description and hide the 'no tools' message.
                ret.add(gen.visibleActionFor(trueCondition, "taskplanner.tools.description"));
                ret.add(gen.visibleActionFor(falseCondition, "notools.description"));
            }
        }
    }

    @Override
    public ConfigStructure.SaveState save(String propertyKey, String newValue, @Nonnull ConfigStructureSettings settings) {
        // Only properties created in addPropertiesTo carry this suffix. Anything else is left to
        // other providers.
        if (propertyKey.endsWith(".taskplannerenabled")) {
            // Extract the tool key from the property ID.
            String toolKey = propertyKey.substring(0, propertyKey.length() - ".taskplannerenabled".length());

            Json json = new Json();
            // Read existing map of tool enabled states.
            Map<String, Boolean> tools;
            try {
                tools = json.fromJson(settings.getValue(taskPlannerKey), new JsonParameterizedType(Map.class, new Type[] { String.class, Boolean.class }), new HashMap<>());
            } catch (Exception e) {
                // If the stored map cannot be parsed, the earlier states are lost and only this
                // tool's entry is written back.
                tools = new HashMap<>();
            }
            // Update the state for the specific tool.
            tools.put(toolKey, Boolean.valueOf(newValue));
            // Save the entire updated map.
            settings.save(taskPlannerKey, json.toJson(tools));
            return ConfigStructure.SaveState.SAVE;
        }
        return ConfigStructure.SaveState.NONE;
    }
}
