/*
 * Contributes a task planner category to the AI configuration with one Boolean switch per tool
 * from TaskPlannerToolUtils, storing all switches together as a JSON map from tool key to enabled
 * flag under one config key. addPropertiesTo reads that map to preset each switch, treating tools
 * without an entry as enabled, and save turns an edit of one switch back into an update of the
 * whole map. Property keys are the tool key plus ".taskplannerenabled", and save strips that
 * suffix to recover the tool key, so both sides must build keys the same way. addConditionsTo
 * picks which of two description labels is visible depending on whether any tools exist.
 */
package com.inet.plugin.ai.structure.tools;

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
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.server.taskplanner.TaskPlannerToolUtils;

import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds Task Planner tool configuration to the AI configuration page.
 *
 */
public class TaskPlannerStructureProvider extends AbstractStructureProvider
{
  /**
   * Holds the whole tool-state map as JSON, an empty object by default, so every tool starts out
   * enabled.
   */
  public static final ConfigKey taskPlannerKey = new ConfigKey( "ai.tools.taskplanner", "{}", Map.class );

  /**
   * Creates a new instance.
   */
  public TaskPlannerStructureProvider()
  {
    super( "com.inet.plugin.ai.structure.i18n.ConfigStructure" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups,
                           boolean advanced,
                           @Nonnull ConfigStructureSettings configStructureSettings )
  {
    // Same group key and order 103 as AiSkillsStructureProvider.
    groups.add( new ConfigGroup( 103,
                                 "categorygroup.ai",
                                 translate( configStructureSettings, "categorygroup.ai" ),
                                 null ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories,
                               @Nonnull String categoryGroup,
                               boolean advanced,
                               @Nonnull ConfigStructureSettings configStructureSettings )
  {
    // The category is added only when at least one task planner tool exists for the settings'
    // locale.
    if( "categorygroup.ai".equals( categoryGroup )
        && TaskPlannerToolUtils.getSortedTools( configStructureSettings.getLocale() ).size() > 0 )
    {
      categories.add( new ConfigCategory( 502,
                                          "category.ai.taskplanner",
                                          translate( configStructureSettings, "category.ai.taskplanner" ),
                                          "ai-integration.taskplanner" ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public URL getCategoryIcon( @Nonnull String categoryKey )
  {
    if( "category.ai.taskplanner".equals( categoryKey ) )
    {
      return getClass().getResource( "ai_taskplanner_48.svg" );
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups,
                                   @Nonnull String categoryKey,
                                   boolean advanced,
                                   @Nonnull ConfigStructureSettings configStructureSettings )
  {
    if( "category.ai.taskplanner".equals( categoryKey ) )
    {
      configPropertyGroups.add( new ConfigPropertyGroup( 100,
                                                         "group.ai.taskplanner.tools",
                                                         translate( configStructureSettings,
                                                                    "group.ai.taskplanner.tools" ) ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties,
                               @Nonnull String groupKey,
                               boolean advanced,
                               @Nonnull ConfigStructureSettings configStructureSettings )
  {
    if( "group.ai.taskplanner.tools".equals( groupKey ) )
    {
      // index sets each property's order: the two labels take 0 and 1, the tool switches follow
      // from 2 in sorted order.
      int index = 0;
      configProperties.add( new ConfigProperty( index++,
                                                "taskplanner.tools.description",
                                                "Label",
                                                translate( configStructureSettings,
                                                           "taskplanner.tools.description" ),
                                                null,
                                                null,
                                                null ) );
      // Both labels are always added; addConditionsTo decides which one is shown.
      configProperties.add( new ConfigProperty( index++,
                                                "notools.description",
                                                "Label",
                                                translate( configStructureSettings,
                                                           "notools.description" ),
                                                null,
                                                null,
                                                null ) );
      // Reads only the stored value, not pending edits, so switches show the last saved state.
      Map<String, Boolean> toolStates =
                                      TaskPlannerToolUtils.parseToolStates( configStructureSettings.getValue( taskPlannerKey ) );
      Locale locale = configStructureSettings.getLocale();
      // Sorting works on a copy, leaving the list returned by getSortedTools untouched.
      List<AITool> tools = new ArrayList<>( TaskPlannerToolUtils.getSortedTools( locale ) );
      Collator collator = Collator.getInstance( locale );
      // Orders by locale-aware comparison of display names, falling back to the internal name so
      // tools with equal display names still get a fixed order; e.g. two tools both shown as
      // "Search" are ordered by getName.
      tools.sort( ( tool1, tool2 ) ->
      {
        int compare = collator.compare( tool1.getDisplayName( locale ), tool2.getDisplayName( locale ) );
        return compare != 0 ? compare : tool1.getName().compareTo( tool2.getName() );
      } );
      for( AITool tool : tools )
      {
        // For a tool key k the switch key is "k.taskplannerenabled", the form save reverses.
        String key = TaskPlannerToolUtils.getToolKey( tool ) + ".taskplannerenabled";
        // A tool with no entry in the map is shown as enabled.
        Boolean enabled = toolStates.getOrDefault( TaskPlannerToolUtils.getToolKey( tool ), Boolean.TRUE );
        String displayName = TaskPlannerToolUtils.getToolDisplayName( tool, locale );
        String description = TaskPlannerToolUtils.getToolDescription( tool, locale );
        configProperties.add( new BooleanConfigProperty( index++,
                                                         key,
                                                         "Boolean",
                                                         displayName,
                                                         null,
                                                         description,
                                                         enabled ) );
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( @Nullable String categoryKey,
                        @Nonnull ArrayList<ConfigValidationMsg> configValidationMessages,
                        @Nonnull ArrayList<ConfigConditionAction> configConditionActions,
                        @Nonnull ConfigStructureSettings configStructureSettings )
  {
    // Nothing to validate.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditions,
                               @Nonnull String categoryKey,
                               boolean advanced,
                               @Nonnull ConfigStructureSettings configStructureSettings )
  {
    ConditionGenerator conditionGenerator = new ConditionGenerator();
    if( categoryKey.equals( "category.ai.taskplanner" ) )
    {
      List<AITool> taskPlannerTools =
                                    TaskPlannerToolUtils.getSortedTools( configStructureSettings.getLocale() );
      // The two conditions are constants. With no tools, the description label is bound to the
      // false one and the no-tools label to the true one, so only the no-tools text shows; with
      // tools the pairing flips and only the description shows.
      ConfigCondition hasToolsCondition = conditionGenerator.alwaysFalse();
      ConfigCondition hasNoToolsCondition = conditionGenerator.alwaysTrue();
      if( taskPlannerTools.size() == 0 )
      {
        conditions.add( conditionGenerator.visibleActionFor( hasToolsCondition, "taskplanner.tools.description" ) );
        conditions.add( conditionGenerator.visibleActionFor( hasNoToolsCondition, "notools.description" ) );
      }
      else
      {
        conditions.add( conditionGenerator.visibleActionFor( hasNoToolsCondition, "taskplanner.tools.description" ) );
        conditions.add( conditionGenerator.visibleActionFor( hasToolsCondition, "notools.description" ) );
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ConfigStructure.SaveState save( String key,
                                         String value,
                                         @Nonnull ConfigStructureSettings configStructureSettings )
  {
    // Any key with this suffix is treated as a tool switch; other keys get NONE. E.g.
    // "x.taskplannerenabled" with value "false" yields tool key "x".
    if( key.endsWith( ".taskplannerenabled" ) )
    {
      String toolKey = key.substring( 0,
                                      key.length() - ".taskplannerenabled".length() );
      // Re-reads the stored map, sets one entry and writes the whole map back, so entries for
      // other tools are kept.
      Map<String, Boolean> states =
                                  TaskPlannerToolUtils.parseToolStates( configStructureSettings.getValue( taskPlannerKey ) );
      // Boolean.valueOf gives true only for "true" in any case; any other value, null included,
      // stores false.
      states.put( toolKey, Boolean.valueOf( value ) );
      configStructureSettings.save( taskPlannerKey, new Json().toJson( states ) );
      return ConfigStructure.SaveState.SAVE;
    }
    return ConfigStructure.SaveState.NONE;
  }
}
