/*
 * Defines the settings page for the chat bot inside the AI category group: an on/off switch stored
 * under ACTIVE_KEY and one checkbox per installed AITool. Tool choices are kept together under
 * TOOLS_KEY as a JSON map from "toolClassName.toolName" to a boolean. addPropertiesTo reads that
 * map to show the current states, and save writes single entries back into it. addConditionsTo
 * decides which of two explanatory labels is visible, depending on whether any tools are
 * installed. The command handler reads the same two keys when it runs a request.
 */
package com.inet.plugin.ai.coworkbot;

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
import com.inet.plugin.ai.AIServerPlugin;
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
 * Plugin configuration for the CoWork AI bot
 */
public class BotConfigProvider extends AbstractStructureProvider
{
    /**
     * Defaults to "true", so the bot is on until it is switched off.
     */
    public static final ConfigKey ACTIVE_KEY = new ConfigKey( "cowork.ai.bot.active", "true", Boolean.class );
    /**
     * Starts as an empty JSON object. Tools without an entry count as enabled, both on this page
     * and when the command handler filters tools.
     */
    public static final ConfigKey TOOLS_KEY = new ConfigKey( "ai.tools.coworkbot", "{}", Map.class );

    public BotConfigProvider()
    {
        super("com.inet.plugin.ai.structure.i18n.ConfigStructure");
    }

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        groups.add( new ConfigGroup( 103, "categorygroup.ai", translate(settings, "categorygroup.ai" ), null ) );
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                              @Nonnull ConfigStructureSettings settings )
    {
        if( "categorygroup.ai".equals( groupKey ) )
        {
            categories.add( new ConfigCategory( 300, "category.ai.coworkbot", translate(settings, "category.ai.coworkbot" ), "ai-integration.cowork-inetbot" ) );
        }
    }

    @Nullable
    @Override
    public URL getCategoryIcon(@Nonnull String categoryKey )
    {
        if( "category.ai.coworkbot".equals( categoryKey ) )
        {
            // The icon is looked up relative to this class's package. Every other category gets
            // null.
            return getClass().getResource( "ai_coworkchatbot_48.svg" );
        }

        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey, boolean advanced, @Nonnull ConfigStructureSettings settings)
    {
        if( "category.ai.coworkbot".equals( categoryKey ) )
        {
            // One group holds the general switch and the other the tool list; addPropertiesTo
            // fills each one by its key.
            configPropertyGroups.add(new ConfigPropertyGroup(100, "group.ai.coworkbot", AIServerPlugin.MSG.getMsg("bot.group.title") ));
            configPropertyGroups.add(new ConfigPropertyGroup(200, "group.ai.coworkbot.tools", translate(settings, "group.ai.coworkbot.tools") ));
        }
    }

    @Override
    public void addPropertiesTo(@Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean advanced, @Nonnull ConfigStructureSettings settings)
    {
        if("group.ai.coworkbot".equals(propertyGroupKey)) {
            // Index 0 places this label row before the switch at index 1.
            configProperties.add( new ConfigProperty( 0, "GPTSpam.left", "KeyLabel", AIServerPlugin.MSG.getMsg( "GPTSpam.left" ), AIServerPlugin.MSG.getMsg( "bot.label" ), null, null ) );
            configProperties.add( new BooleanConfigProperty(1, ACTIVE_KEY.getKey(), "Boolean", AIServerPlugin.MSG.getMsg("bot.activate"), null, null, settings.getValue(ACTIVE_KEY)));
        } else if("group.ai.coworkbot.tools".equals(propertyGroupKey)) {
            // index keeps counting across the two labels and the tools, so the first tool gets
            // position 2.
            int index = 0;
            configProperties.add( new ConfigProperty(index++, "cowork.tools.description", "Label", translate(settings, "cowork.tools.description"), null, null, null));       // shown if tools are available
            configProperties.add( new ConfigProperty(index++, "notools.description", "Label", translate(settings, "notools.description"), null, null, null));       // shown if tools list is empty

            Json json = new Json();
            Map<String,Boolean> tools;
            // A stored value that fails to parse falls back to an empty map, which shows every
            // tool as enabled instead of breaking the page.
            try {
                tools = json.fromJson(settings.getValue(TOOLS_KEY), new JsonParameterizedType(Map.class, new Type[]{String.class, Boolean.class}), new HashMap<String,Boolean>());
            } catch (Exception e) {
                tools = new HashMap<>();
            }

            List<AITool> toolList = DynamicExtensionManager.getInstance().get(AITool.class);
            // Sorting by tool name gives the checkboxes the same order each time the page is
            // built.
            toolList.sort(new Comparator<>() {
                @Override
                public int compare(AITool a, AITool b) {
                    return a.getName().compareTo(b.getName());
                }
            });
            for (AITool tool : toolList) {
                // The property key is the stored map key plus ".coworkenabled". For example, class
                // com.x.Search with tool name web gives com.x.Search.web.coworkenabled, and save
                // strips the suffix again to get com.x.Search.web.
                String propertyKey = tool.getClass().getName() + "." + tool.getName()+".coworkenabled";
                // A missing entry defaults to true, the same default the command handler uses when
                // it picks tools.
                Boolean enabled = tools.getOrDefault(tool.getClass().getName() + "." + tool.getName(), true);
                configProperties.add(new BooleanConfigProperty(index++, propertyKey, "Boolean", tool.getName(), null, tool.getDescription(), enabled ));
            }

        }
    }

    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> configValidationMsgs, @Nonnull ArrayList<ConfigConditionAction> arrayList, @Nonnull ConfigStructureSettings configStructureSettings )
    {
    }

    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditions, @Nonnull String categoryKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        ConditionGenerator conditionGenerator = new ConditionGenerator();
        if( categoryKey.equals("category.ai.coworkbot") ) {
            List<AITool> toolList = DynamicExtensionManager.getInstance().get(AITool.class);

            // Despite the names, cTools is always false and cNoTools always true. They are swapped
            // between the two labels so that with no tools only "notools.description" is visible,
            // and otherwise only "cowork.tools.description", as the comments on the label rows
            // say.
            ConfigCondition cTools = conditionGenerator.alwaysFalse();
            ConfigCondition cNoTools = conditionGenerator.alwaysTrue();
            if(toolList.size() == 0) {
                conditions.add(conditionGenerator.visibleActionFor(cTools, "cowork.tools.description"));
                conditions.add(conditionGenerator.visibleActionFor(cNoTools, "notools.description"));
            } else {
                conditions.add(conditionGenerator.visibleActionFor(cNoTools, "cowork.tools.description"));
                conditions.add(conditionGenerator.visibleActionFor(cTools, "notools.description"));
            }
        }
    }

    @Override
    public ConfigStructure.SaveState save(String propertyKey, String value, @Nonnull ConfigStructureSettings settings) {
        // The switch value is stored exactly as the page sends it.
        if(ACTIVE_KEY.getKey().equals(propertyKey)) {
            settings.save(ACTIVE_KEY, value);
            return ConfigStructure.SaveState.SAVE;
        }
        // Tool checkboxes are the only other keys handled here; any other key returns NONE.
        if(propertyKey.endsWith(".coworkenabled")) {
            // Removes the 14-character ".coworkenabled" suffix to get the map key.
            String toolKey = propertyKey.substring(0, propertyKey.length()-".coworkenabled".length());
            Json json = new Json();
            Map<String,Boolean> tools;
            // The whole map is loaded, changed and written back, so entries for other tools are
            // kept. A stored value that cannot be parsed is replaced by a fresh map holding only
            // this entry.
            try {
                tools = json.fromJson(settings.getValue(TOOLS_KEY), new JsonParameterizedType(Map.class, new Type[]{String.class, Boolean.class}), new HashMap<String,Boolean>());
            } catch (Exception e) {
                tools = new HashMap<>();
            }
            // Boolean.valueOf yields true only for "true", ignoring case; any other value,
            // including null, stores false.
            tools.put(toolKey, Boolean.valueOf(value));
            settings.save(TOOLS_KEY, json.toJson(tools));
            return ConfigStructure.SaveState.SAVE;
        }
        return ConfigStructure.SaveState.NONE;
    }

}
