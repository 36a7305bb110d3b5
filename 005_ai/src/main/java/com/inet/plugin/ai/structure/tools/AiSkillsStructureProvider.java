/*
 * Contributes an AI skills category to the configuration UI: it registers the AI category group, a
 * skills category with two property groups, a one-column table of CLI allowlist prefixes and a
 * read-only listing of the PATH environment variable shown behind a toggle. The framework calls it
 * level by level (group, category, property group, properties), each method matching on the key
 * created one level up, so those string keys must stay in sync. validate checks the JSON rows of
 * the skills and allowlist settings for blank and duplicate first cells, and save writes those two
 * keys as given.
 */
package com.inet.plugin.ai.structure.tools;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator2;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.json.Json;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds the AI skills category with the CLI allowlist and the executable path to the configuration.
 *
 */
public class AiSkillsStructureProvider extends AbstractStructureProvider
{

  /**
   * A JSON array of rows, empty by default; only the first cell of each row, the skill name, is
   * examined. This class builds no editor for it and only validates and saves it.
   */
  public static final ConfigKey skillsKey = new ConfigKey( "ai.skills", "[]", List.class );

  /**
   * A JSON array of rows whose first cell is a command prefix; its key string also names the table
   * and is what save matches on.
   */
  public static final ConfigKey cliAllowlistKey = new ConfigKey( "ai.cli.allowlist", "[]", List.class );

  /**
   * Creates a new instance.
   */
  public AiSkillsStructureProvider()
  {
    // Resource bundle used by every translate call in this class.
    super( "com.inet.plugin.ai.structure.i18n.ConfigStructure" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced,
                           @Nonnull ConfigStructureSettings configStructureSettings )
  {
    // Uses the same group key and order 103 as TaskPlannerStructureProvider.
    groups.add( new ConfigGroup( 103, "categorygroup.ai",
                                 translate( configStructureSettings, "categorygroup.ai" ),
                                 null ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String categoryGroupKey,
                               boolean advanced, @Nonnull ConfigStructureSettings configStructureSettings )
  {
    if( "categorygroup.ai".equals( categoryGroupKey ) )
    {
      // Order 420 positions this category in the group; the task planner category uses 502.
      categories.add( new ConfigCategory( 420, "category.ai.skills",
                                          translate( configStructureSettings, "category.ai.skills" ),
                                          null ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public URL getCategoryIcon( @Nonnull String categoryKey )
  {
    if( "category.ai.skills".equals( categoryKey ) )
    {
      // The icon is resolved relative to this class's package; a missing resource gives null, as
      // for any other category.
      return getClass().getResource( "ai_tools_48.svg" );
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups,
                                   @Nonnull String categoryKey,
                                   boolean advanced, @Nonnull ConfigStructureSettings configStructureSettings )
  {
    if( "category.ai.skills".equals( categoryKey ) )
    {
      // Allowlist table first (order 100), then the PATH display (200); addPropertiesTo dispatches
      // on these two keys.
      configPropertyGroups.add( new ConfigPropertyGroup( 100, "group.ai.skills",
                                                         translate( configStructureSettings, "group.ai.skills" ) ) );
      configPropertyGroups.add( new ConfigPropertyGroup( 200, "group.ai.executable.path",
                                                         translate( configStructureSettings,
                                                                    "group.ai.executable.path" ) ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties,
                               @Nonnull String groupKey,
                               boolean advanced, @Nonnull ConfigStructureSettings configStructureSettings )
  {
    if( "group.ai.skills".equals( groupKey ) )
    {
      addCliAllowlistProperties( configProperties, configStructureSettings );
    }
    else if( "group.ai.executable.path".equals( groupKey ) )
    {
      addExecutablePathProperties( configProperties, configStructureSettings );
    }
  }

  private void addCliAllowlistProperties( @Nonnull Set<ConfigProperty> configProperties,
                                          @Nonnull ConfigStructureSettings configStructureSettings )
  {
    // Starts from the stored list and swaps in the unsaved edit when there is one, so the table
    // shows pending changes; a null stored value becomes an empty table.
    List<List<String>> allowlist = (List<List<String>>)configStructureSettings.getValue( cliAllowlistKey, List.class );
    if( allowlist == null )
    {
      allowlist = new ArrayList<>();
    }
    List<List<String>> changed = (List<List<String>>)configStructureSettings.getChangedValue( cliAllowlistKey, List.class );
    if( changed != null )
    {
      allowlist = changed;
    }

    // Each row is reduced to its first cell; an empty row is kept as an empty prefix, so row
    // positions match the stored list. E.g. [["git status"],[]] gives rows {"git status"} and
    // {""}.
    List<String[]> rows = new ArrayList<>();
    for( List<String> row : allowlist )
    {
      String prefix = row.size() > 0 ? row.get( 0 ) : "";
      rows.add( new String[]{ prefix } );
    }

    // Single column whose key "prefix" labels the one cell each row array holds.
    ConfigProperty[] headers = new ConfigProperty[]{ new ConfigProperty( 0, "prefix", "SimpleText",
                                                                         translate( configStructureSettings,
                                                                                    "cli.allowlist.prefix" ),
                                                                         null, null, null ) };

    // The two explanatory labels take orders 0 and 1 so they appear before the table.
    configProperties.add( new ConfigProperty( 0, "cli.allowlist.description", "Label",
                                              translate( configStructureSettings, "cli.allowlist.description" ),
                                              null, null, null ) );
    configProperties.add( new ConfigProperty( 1, "cli.allowlist.process.description", "Label",
                                              translate( configStructureSettings,
                                                         "cli.allowlist.process.description" ),
                                              null, null, null ) );

    // Registered under the allowlist key string so table edits come back to save under that key;
    // the one action is the add-row button.
    addTableTo( configProperties, cliAllowlistKey.getKey(), "KeyLabel", configStructureSettings, rows,
                new ConfigAction[]{ new ConfigAction( translate( configStructureSettings, "cli.allowlist.add" ) ) },
                headers );
  }

  private void addExecutablePathProperties( @Nonnull Set<ConfigProperty> configProperties,
                                            @Nonnull ConfigStructureSettings configStructureSettings )
  {
    configProperties.add( new ConfigProperty( 0, "cli.executable.path.description", "Label",
                                              translate( configStructureSettings, "cli.executable.path.description" ),
                                              null, null, null ) );
    // The toggle starts false; addConditionsTo shows the PATH label only while it is true.
    configProperties.add( new BooleanConfigProperty( 100, "cli.executable.path.reveal", "Boolean",
                                                     translate( configStructureSettings, "cli.executable.path.reveal" ),
                                                     null, null, "false" ) );
    // PATH is read each time the properties are built, so the label reflects this JVM's
    // environment at that moment.
    configProperties.add( new ConfigProperty( 200, "cli.executable.path.current", "Label",
                                              translate( configStructureSettings, "cli.executable.path.current" ),
                                              describeExecutablePath(
                                                                      translate( configStructureSettings,
                                                                                 "cli.executable.path.empty" ) ),
                                              null, null ) );
  }

  @Nonnull
  private static String describeExecutablePath( @Nonnull String emptyValue )
  {
    // If PATH is absent or blank, the mixed-case name Path is tried; if that is blank too, the
    // translated empty text is returned.
    String pathValue = System.getenv( "PATH" );
    if( pathValue == null || pathValue.isBlank() )
    {
      pathValue = System.getenv( "Path" );
    }
    if( pathValue == null || pathValue.isBlank() )
    {
      return emptyValue;
    }
    return formatPathList( pathValue, emptyValue );
  }

  @Nonnull
  static String formatPathList( @Nullable String pathEnv, @Nonnull String emptyValue )
  {
    if( pathEnv == null || pathEnv.isBlank() )
    {
      return emptyValue;
    }

    List<String> entries = new ArrayList<>();
    for( String entry : pathEnv.split( Pattern.quote( File.pathSeparator ), -1 ) )
    {
      if( !entry.isBlank() )
      {
        entries.add( entry );
      }
    }
    entries.sort( String.CASE_INSENSITIVE_ORDER );

    StringBuilder builder = new StringBuilder();
    for( String entry : entries )
    {
      if( builder.length() > 0 )
      {
        builder.append( '\n' );
      }
      builder.append( "- " ).append( entry );
    }
    // If every piece was blank, e.g. ":::", nothing was appended and emptyValue is returned.
    return builder.length() == 0 ? emptyValue : builder.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditions, @Nonnull String categoryKey,
                               boolean advanced, @Nonnull ConfigStructureSettings configStructureSettings )
  {
    if( "category.ai.skills".equals( categoryKey ) )
    {
      // Ties the PATH label's visibility to the reveal toggle being "true".
      conditions.add( ConditionGenerator2.prop( "cli.executable.path.current" )
                                         .visibleIf( ConditionGenerator2.prop( "cli.executable.path.reveal" )
                                                                        .equalTo( "true" ) ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> msgs,
                        @Nonnull ArrayList<ConfigConditionAction> conditions,
                        @Nonnull ConfigStructureSettings configStructureSettings )
  {
    // Runs for any category key. The unsaved edit wins; a blank edit counts as no edit, then the
    // stored value is used, then an empty array.
    String skillsValue = configStructureSettings.getChangedValue( skillsKey.getKey() );
    if( skillsValue == null || skillsValue.isBlank() )
    {
      skillsValue = configStructureSettings.getValue( skillsKey.getKey() );
      if( skillsValue == null || skillsValue.isBlank() )
      {
        skillsValue = "[]";
      }
    }

    ArrayList<ArrayList<String>> skillRows =
                                           (ArrayList<ArrayList<String>>)new Json().fromJson( skillsValue,
                                                                                              ArrayList.class );
    // Names are compared trimmed and lower-cased in the root locale, so "Deploy" and " deploy "
    // collide. Each failure returns at once, so a call adds at most one message and a skills error
    // skips the allowlist check.
    Set<String> usedNames = new HashSet<>();
    for( ArrayList<String> row : skillRows )
    {
      String name = row.size() > 0 ? row.get( 0 ) : null;
      if( name == null || name.isBlank() )
      {
        msgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                           translate( configStructureSettings, "skills.name.required" ),
                                           skillsKey ) );
        return;
      }
      if( !usedNames.add( name.trim().toLowerCase( Locale.ROOT ) ) )
      {
        msgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                           translate( configStructureSettings, "skills.name.unique" ),
                                           skillsKey ) );
        return;
      }
    }

    // Unlike the skills list, a blank allowlist ends validation with nothing to check.
    String allowlistValue = configStructureSettings.getChangedValue( cliAllowlistKey.getKey() );
    if( allowlistValue == null || allowlistValue.isBlank() )
    {
      allowlistValue = configStructureSettings.getValue( cliAllowlistKey.getKey() );
      if( allowlistValue == null || allowlistValue.isBlank() )
      {
        return;
      }
    }
    ArrayList<ArrayList<String>> allowlistRows =
                                               (ArrayList<ArrayList<String>>)new Json().fromJson( allowlistValue,
                                                                                                  ArrayList.class );
    Set<String> usedPrefixes = new HashSet<>();
    for( ArrayList<String> row : allowlistRows )
    {
      String prefix = row.size() > 0 ? row.get( 0 ) : null;
      if( prefix == null || prefix.isBlank() )
      {
        msgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                           translate( configStructureSettings, "cli.allowlist.required" ),
                                           cliAllowlistKey ) );
        return;
      }
      // Same duplicate rule as for skill names, applied to prefixes.
      if( !usedPrefixes.add( prefix.trim().toLowerCase( Locale.ROOT ) ) )
      {
        msgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                           translate( configStructureSettings, "cli.allowlist.unique" ),
                                           cliAllowlistKey ) );
        return;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings configStructureSettings )
  {
    // Stores the raw JSON value under the matching key and reports SAVE; any other key gets NONE
    // and is not written here.
    if( skillsKey.getKey().equals( key ) )
    {
      configStructureSettings.save( skillsKey, value );
      return ConfigStructure.SaveState.SAVE;
    }
    else if( cliAllowlistKey.getKey().equals( key ) )
    {
      configStructureSettings.save( cliAllowlistKey, value );
      return ConfigStructure.SaveState.SAVE;
    }
    return ConfigStructure.SaveState.NONE;
  }
}
