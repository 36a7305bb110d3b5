/*
 * Builds the settings pages for the CoWork AI bot: one category group, one category with its icon,
 * two property groups, and their properties, each added only when the framework asks with the
 * matching key. The framework walks these levels in order, so a key emitted at one level, such as
 * "category.ai.coworkbot", must match the string tested at the next. The on/off switch is stored
 * directly under activeKey. Each tool switch is shown as its own Boolean property ending in
 * ".coworkenabled", and save() folds all of them back into one JSON map under toolsKey. Visibility
 * conditions pick one of two description labels based on whether any AITool extension is
 * registered.
 */
package com.inet.plugin.ai.server.coworkbot;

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
 * ConfigStructure for GPTBot
 *
 */
public class AiBotConfigStructure extends AbstractStructureProvider {

    /**
     * key for active GPTBot
     */
    @Nonnull
    public static final ConfigKey activeKey = new ConfigKey( "cowork.ai.bot.active", "true", Boolean.class );

    /**
     * key for the tools enabled for the GPTBot
     */
    @Nonnull
    public static final ConfigKey toolsKey = new ConfigKey( "ai.tools.coworkbot", "{}", Map.class );

    /**
     * Creates a new instance
     */
    public AiBotConfigStructure() {
        // The bundle named here is what translate(...) uses for group, category, property-group
        // and label texts. The bot group title and the bot properties use AIServerPlugin.MSG
        // instead.
        super( "com.inet.plugin.ai.structure.i18n.ConfigStructure" );
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.config.structure.ConfigStructureProvider#addGroupsTo(java.util.Set, boolean, com.inet.config.structure.provider.ConfigStructureSettings)
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean hideAdvanced, @Nonnull ConfigStructureSettings values ) {
        // addCategoriesTo adds the bot category only when it is called with this same
        // "categorygroup.ai" key.
        groups.add( new ConfigGroup( 103, "categorygroup.ai", translate( values, "categorygroup.ai" ), null ) );
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.config.structure.ConfigStructureProvider#addCategoriesTo(java.util.Set, java.lang.String, boolean, com.inet.config.structure.provider.ConfigStructureSettings)
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean hideAdvanced, @Nonnull ConfigStructureSettings values ) {
        if( "categorygroup.ai".equals( groupKey ) ) {
            // getCategoryIcon, addPropertyGroupsTo and addConditionsTo all compare against this
            // category key, so renaming it means changing every one of them.
            categories.add( new ConfigCategory( 300, "category.ai.coworkbot", translate( values, "category.ai.coworkbot" ), "ai-integration.cowork-inetbot" ) );
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.config.structure.ConfigStructureProvider#getCategoryIcon(java.lang.String)
     */
    @SuppressWarnings("resource")
    @Override
    public @Nullable URL getCategoryIcon( @Nonnull String categoryKey ) {
        if( "category.ai.coworkbot".equals( categoryKey ) ) {
            // The path is relative to this class's package, and Class.getResource returns null
            // when the SVG is missing.
            return getClass().getResource( "ai_coworkchatbot_48.svg" );
        }
        // Every other category gets no icon.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.config.structure.ConfigStructureProvider#addPropertyGroupsTo(java.util.Set, java.lang.String, boolean, com.inet.config.structure.provider.ConfigStructureSettings)
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> result,
                                     @Nonnull String categoryKey,
                                     boolean hideAdvanced,
                                     @Nonnull ConfigStructureSettings settings ) {
        if( "category.ai.coworkbot".equals( categoryKey ) ) {
            // The first group holds the activation switch and the second holds one switch per
            // tool. addPropertiesTo dispatches on exactly these two keys.
            result.add( new ConfigPropertyGroup( 100, "group.ai.coworkbot", AIServerPlugin.MSG.getMsg( "bot.group.title" ) ) );
            result.add( new ConfigPropertyGroup( 200, "group.ai.coworkbot.tools", translate( settings, "group.ai.coworkbot.tools" ) ) );
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.config.structure.ConfigStructureProvider#addPropertiesTo(java.util.Set, java.lang.String, boolean, com.inet.config.structure.provider.ConfigStructureSettings)
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> result,
                                 @Nonnull String propertyGroupKey,
                                 boolean advanced,
                                 @Nonnull ConfigStructureSettings settings ) {
        // counter numbers the properties within each group, starting again at 0 for each group.
        if( "group.ai.coworkbot".equals( propertyGroupKey ) ) {
            int counter = 0;
            result.add( new ConfigProperty( counter++, "GPTSpam.left", "KeyLabel", AIServerPlugin.MSG.getMsg( "GPTSpam.left" ), AIServerPlugin.MSG.getMsg( "bot.label" ), null, null ) );
            // This is backed by activeKey, whose default is "true", so the bot is on until it is
            // switched off. save() writes the value back under the same key.
            result.add( new BooleanConfigProperty( counter++, activeKey.getKey(), "Boolean", AIServerPlugin.MSG.getMsg( "bot.activate" ), null, null, settings.getValue( activeKey ) ) );
        } else if( "group.ai.coworkbot.tools".equals( propertyGroupKey ) ) {
            int counter = 0;
            // Both labels are always added. addConditionsTo hides one of them depending on whether
            // any tools exist.
            result.add( new ConfigProperty( counter++, "cowork.tools.description", "Label", translate( settings, "cowork.tools.description" ), null, null, null ) );
            result.add( new ConfigProperty( counter++, "notools.description", "Label", translate( settings, "notools.description" ), null, null, null ) );
            Json json = new Json();
            Map<String, Boolean> tools;
            try {
                // The stored JSON is decoded into a map from tool id to enabled flag. The default
                // value "{}" gives an empty map.
                tools = json.fromJson( settings.getValue( toolsKey ), new JsonParameterizedType( Map.class, new Type[] { String.class, Boolean.class } ), new HashMap<>() );
            } catch( Exception e ) {
                // If parsing fails for any reason, an empty map is used, and every tool then shows
                // as enabled through the getOrDefault below.
                tools = new HashMap<>();
            }
            List<AITool> toolList = DynamicExtensionManager.getInstance().get( AITool.class );
            // The sort uses String.compareTo on getName, so it is case-sensitive: "Zeta" sorts
            // before "alpha".
            toolList.sort( new Comparator() {

                public int compareByName( final AITool left, final AITool right ) {
                    return left.getName().compareTo( right.getName() );
                }

                @Override
                public int compare( Object o1, Object o2 ) {
                    return compareByName( (AITool)o1, (AITool)o2 );
                }

            } );
            for( AITool tool : toolList ) {
                // The property key is the class name, a dot, the tool name, and ".coworkenabled".
                // save() strips the suffix to get back the map key used on the next line, e.g.
                // "a.b.T.find.coworkenabled" becomes "a.b.T.find".
                String toolKey = tool.getClass().getName() + "." + tool.getName() + ".coworkenabled";
                // A tool missing from the map counts as enabled. ConversationUtil.createRequest
                // uses the same default when it filters tools for a request.
                Boolean enabledValue = tools.getOrDefault( tool.getClass().getName() + "." + tool.getName(), true );
                result.add( new BooleanConfigProperty( counter++, toolKey, "Boolean", tool.getName(), null, tool.getDescription(), enabledValue ) );
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.config.structure.ConfigStructureProvider#validate(java.lang.String, java.util.ArrayList, java.util.ArrayList, com.inet.config.structure.provider.ConfigStructureSettings)
     */
    @Override
    public void validate( @Nullable String propertyGroupKey,
                          @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditions,
                          @Nonnull ConfigStructureSettings settings ) {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.config.structure.ConfigStructureProvider#addConditionsTo(java.util.List, java.lang.String, boolean, com.inet.config.structure.provider.ConfigStructureSettings)
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> result, @Nonnull String categoryKey, boolean advanced, @Nonnull ConfigStructureSettings settings ) {
        ConditionGenerator conditionGenerator = new ConditionGenerator();
        // Only the bot category gets conditions; any other category leaves result unchanged.
        if( categoryKey.equals( "category.ai.coworkbot" ) ) {
            List<AITool> testTool = DynamicExtensionManager.getInstance().get( AITool.class );
            ConfigCondition alwaysFalse = conditionGenerator.alwaysFalse();
            ConfigCondition alwaysTrue = conditionGenerator.alwaysTrue();
            // The conditions are fixed true/false values worked out when the structure is
            // requested. With no registered AITool, the tools intro is hidden and the "no tools"
            // note is shown; otherwise it is the reverse.
            if( testTool.size() == 0 ) {
                result.add( conditionGenerator.visibleActionFor( alwaysFalse, "cowork.tools.description" ) );
                result.add( conditionGenerator.visibleActionFor( alwaysTrue, "notools.description" ) );
            } else {
                result.add( conditionGenerator.visibleActionFor( alwaysTrue, "cowork.tools.description" ) );
                result.add( conditionGenerator.visibleActionFor( alwaysFalse, "notools.description" ) );
            }
        }
    }


    @Override
    public ConfigStructure.SaveState save( String key, String newValue, @Nonnull ConfigStructureSettings settings ) {
        // The new value is saved as given, with no parsing, under the same key the Boolean
        // property was built with.
        if( activeKey.getKey().equals( key ) ) {
            settings.save( activeKey, newValue );
            return ConfigStructure.SaveState.SAVE;
        } else if( key.endsWith( ".coworkenabled" ) ) {
            // Removing the suffix gives the map key. The whole JSON map is then read, changed and
            // written back, so the other tools' entries are kept.
            key = key.substring( 0, key.length() - ".coworkenabled".length() );
            Json json = new Json();
            Map<String, Boolean> tools;
            try {
                tools = json.fromJson( settings.getValue( toolsKey ), new JsonParameterizedType( Map.class, new Type[] { String.class, Boolean.class } ), new HashMap<>() );
            } catch( Exception e ) {
                tools = new HashMap<>();
            }
            // Boolean.valueOf gives true only for "true" in any case, so any other string, or
            // null, stores false.
            tools.put( key, Boolean.valueOf( newValue ) );
            settings.save( toolsKey, json.toJson( tools ) );
            return ConfigStructure.SaveState.SAVE;
        }
        // A key that is neither the active switch nor a tool switch is not saved here.
        return ConfigStructure.SaveState.NONE;
    }
}
