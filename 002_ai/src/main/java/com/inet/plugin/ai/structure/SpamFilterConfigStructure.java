/*
 * Describes the AI spam filter settings page for the configuration UI. It registers the shared AI
 * category group and the spam filter category with its icon. It fills one property group with the
 * activation switch, provider choice, action, target resource or priority, and prompt. Each add
 * method answers only for the key the previous level created, from group to category to property
 * group. addConditionsTo enables or shows fields depending on the active flag and the chosen
 * action. validate requires a valid resource or priority only for the matching action while the
 * filter is active. Provider choices come from the stored JSON list of configured AI providers.
 */
package com.inet.plugin.ai.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.config.LocalizedKeyListFactory;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.AIServerPlugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure provider for the spam filter options
 */
public class SpamFilterConfigStructure extends AbstractStructureProvider
{
  /**
   * These keys carry stored defaults, so a fresh setup has the filter off, the action set to
   * delete and resource and priority ids of 0.
   */
  public static final ConfigKey spamFilterPrompt =
                                          new ConfigKey( "chatgpt.spamfilterprompt", "We are a company providing customer support to our customers.",
                                                         String.class );

  public static final ConfigKey spamFilterActive =
                                           new ConfigKey( "chatgpt.spamfilterprompt.active", "false", Boolean.class );

  public static final ConfigKey spamFilterResourceId =
                                              new ConfigKey( "chatgpt.spamfilterprompt.resource.id", "0", Integer.class );

  public static final ConfigKey spamFilterPriorityId =
                                              new ConfigKey( "chatgpt.spamfilterprompt.priority.id", "0", Integer.class );

  public static final ConfigKey spamFilterAction =
                                           new ConfigKey( "chatgpt.spamfilterprompt.action", "chatgpt.spamfilterprompt.delete",
                                                          String.class );

  /**
   * Holds the display name of the chosen AI provider; when it is blank, addPropertiesTo preselects
   * the first configured provider instead.
   */
  public static final ConfigKey spamAiProvider = new ConfigKey( "spam.aiprovider", "", String.class );


  /**
   * {@inheritDoc}
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean showAdvanced,
                           @Nonnull ConfigStructureSettings settings )
  {
    // TranslationsConfigStructure adds its category to this group but does not create it, so the
    // group key must stay the same in both classes.
    groups.add( new ConfigGroup( 103, "categorygroup.ai", translate( settings, "categorygroup.ai" ), null ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String configGroupKey,
                               boolean showAdvanced, @Nonnull ConfigStructureSettings settings )
  {
    // Only the shared AI group receives the spam filter category; any other group key adds
    // nothing.
    switch( configGroupKey )
    {
      case "categorygroup.ai" :
        categories.add( new ConfigCategory( 200, "category.ai.spamfilter",
                                            translate( settings, "category.ai.spamfilter" ),
                                            "ai-integration.spamfilter" ) );
        break;
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable URL getCategoryIcon( @Nonnull String categoryKey )
  {
    if( "category.ai.spamfilter".equals( categoryKey ) )
    {
      // Resolved relative to this class's package, so the SVG must sit beside the class; a missing
      // resource yields null.
      return getClass().getResource( "ai_spamfilter_48.svg" );
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> groups, @Nonnull String categoryKey,
                                   boolean showAdvanced, @Nonnull ConfigStructureSettings settings )
  {
    if( "category.ai.spamfilter".equals( categoryKey ) )
    {
      groups.add( new ConfigPropertyGroup( 100, "group.ai.spamfilter",
                                           AIServerPlugin.MSG.getMsg( "spamfilter.group.title" ) ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> props, @Nonnull String groupKey, boolean showAdvanced,
                               @Nonnull ConfigStructureSettings settings )
  {
    if( "group.ai.spamfilter".equals( groupKey ) )
    {
      // A label-only row showing the translated GPTSpam.label text above the filter fields.
      addTo( props, "GPTSpam.left", "KeyLabel", translate( settings, "GPTSpam.label" ), settings );

      addTo( props, spamFilterActive, settings );

      ArrayList<HashMap> providers;
      List<LocalizedKey> providerList = new ArrayList<>();
      try
      {
        // Any exception while reading or parsing the provider JSON falls back to an empty list,
        // which leaves the provider select without options.
        String providerAsJson = settings.getValue( AIConfigKeys.PROVIDERS_KEY );
        // the configured providers are stored as a JSON list of maps
        providers =
                  new Json().fromJson( providerAsJson, new JsonParameterizedType( ArrayList.class, HashMap.class ),
                                       new HashMap<String, String>() );
      }
      catch( Exception e )
      {
        providers = new ArrayList<>();
      }
      // Only providers with a non-blank displayname become options, and that name serves as both
      // stored key and label.
      providers.forEach( provider -> {
        String name = (String)provider.get( "displayname" );
        if( name != null && !name.isBlank() )
        {
          providerList.add( new LocalizedKey( name, name ) );
        }
      } );

      String value = settings.getValue( spamAiProvider );
      // With providers named A, a blank one and B, the options are A and B. When nothing is stored
      // yet, A is preselected; with no providers the value becomes an empty string.
      if( value == null || value.isBlank() )

      {
        value = providerList.stream().map( LocalizedKey::getKey ).map( String::valueOf ).findFirst().orElse( "" );
      }
      addSelectTo( props, spamAiProvider, value, settings, providerList );

      // Each action's stored value doubles as the message key of its translated label.
      List<LocalizedKey> selectValues = new ArrayList<>();
      selectValues.add( new LocalizedKey( "chatgpt.spamfilterprompt.delete",
                                          AIServerPlugin.MSG.getMsg( "chatgpt.spamfilterprompt.delete" ) ) );
      selectValues.add( new LocalizedKey( "chatgpt.spamfilterprompt.resource",
                                          AIServerPlugin.MSG.getMsg( "chatgpt.spamfilterprompt.resource" ) ) );
      selectValues.add( new LocalizedKey( "chatgpt.spamfilterprompt.priority",
                                          AIServerPlugin.MSG.getMsg( "chatgpt.spamfilterprompt.priority" ) ) );
      addSelectTo( props, spamFilterAction, settings, selectValues );

      // Resource and priority are built directly as selects with order 401 and 402 and the
      // FixNumber type, reading their current values by plain string key.
      List<LocalizedKey> resources = getResourceOptions();
      props.add( new SelectConfigProperty( 401, spamFilterResourceId.getKey(), "FixNumber",
                                           AIServerPlugin.MSG.getMsg( spamFilterResourceId.getKey() ),
                                           settings.getValue( spamFilterResourceId.getKey() ), "", resources ) );

      List<LocalizedKey> priorities = getPriorityOptions();
      props.add( new SelectConfigProperty( 402, spamFilterPriorityId.getKey(), "FixNumber",
                                           AIServerPlugin.MSG.getMsg( spamFilterPriorityId.getKey() ),
                                           settings.getValue( spamFilterPriorityId.getKey() ), "", priorities ) );

      addTo( props, spamFilterPrompt, settings );
    }
  }

  /**
   * Returns the resources that can be selected as spam target.
   *
   * @return the selectable resources
   */
  protected List<LocalizedKey> getResourceOptions()
  {
    // Protected, so a subclass can supply other options without changing addPropertiesTo.
    return LocalizedKeyListFactory.getResources();
  }

  /**
   * Returns the priorities that can be selected for spam.
   *
   * @return the selectable priorities
   */
  protected List<LocalizedKey> getPriorityOptions()
  {
    // Building the priority list needs the single registered ConnectionFactory instance from the
    // plugin manager.
    ConnectionFactory connectionFactory =
                                        (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
    return LocalizedKeyListFactory.getPriorities( connectionFactory );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> validationMsgs,
                        @Nonnull ArrayList<ConfigConditionAction> conditionActions,
                        @Nonnull ConfigStructureSettings settings )
  {
    // Only the spam filter category is checked, and only while the filter is active; the delete
    // action needs no extra value and is never flagged.
    if( !"category.ai.spamfilter".equals( categoryKey ) )
    {
      return;
    }
    if( "true".equals( settings.getValue( spamFilterActive ) ) )
    {
      if( "chatgpt.spamfilterprompt.resource".equals( settings.getValue( spamFilterAction ) ) )
      {
        String value = settings.getValue( spamFilterResourceId );
        // A missing resource id, or one for which no resource group UUID is found, is reported
        // against the resource id key.
        if( value == null || HDUsersAndGroups.getResourceGroupUUID( Integer.valueOf( value ) ) == null )
        {
          validationMsgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                       AIServerPlugin.MSG.getMsg( "GPTSpam.needVal" ),
                                                       spamFilterResourceId ) );
        }
      }
      else if( "chatgpt.spamfilterprompt.priority".equals( settings.getValue( spamFilterAction ) ) )
      {
        String value = settings.getValue( spamFilterPriorityId );
        // The priority must exist and not be marked deleted; a deleted priority gets the same
        // message as a missing one.
        PriorityVO priority = value == null ? null : (PriorityVO)PriorityManager.getInstance().get( Integer.valueOf( value ) );
        if( priority == null || priority.isDeleted() )
        {
          validationMsgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                       AIServerPlugin.MSG.getMsg( "GPTSpam.needVal" ),
                                                       spamFilterPriorityId ) );
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditionActions, @Nonnull String categoryKey,
                               boolean showAdvanced, @Nonnull ConfigStructureSettings settings )
  {
    var generator = new ConditionGenerator();
    if( "category.ai.spamfilter".equals( categoryKey ) )
    {
      // The provider, prompt and action fields are enabled only while the active flag equals
      // "true".
      var condition = generator.createCondition().property( spamFilterActive ).equals().value( "true" );
      conditionActions.add( generator.enableActionFor( condition, spamAiProvider.getKey() ) );
      conditionActions.add( generator.enableActionFor( condition, spamFilterPrompt ) );
      conditionActions.add( generator.enableActionFor( condition, spamFilterAction ) );

      // Resource and priority ids are shown rather than enabled, and only when the filter is
      // active and the matching action is chosen. For example, an active filter with the resource
      // action shows the resource select and keeps the priority select hidden.
      var resourceCondition =
                            generator.createCondition().property( spamFilterAction ).equals().value( "chatgpt.spamfilterprompt.resource" );
      conditionActions.add( generator.visibleActionFor( generator.createCondition().and( condition, resourceCondition ),
                                                        spamFilterResourceId ) );

      var priorityCondition =
                            generator.createCondition().property( spamFilterAction ).equals().value( "chatgpt.spamfilterprompt.priority" );
      conditionActions.add( generator.visibleActionFor( generator.createCondition().and( condition, priorityCondition ),
                                                        spamFilterPriorityId ) );
    }
  }


  /**
   * Adds nothing to the inherited lookup; the select options are already attached when the
   * properties are built.
   */
  @Override
  public @Nullable List<LocalizedKey> getSelectValues( @Nonnull String propertyKey, String filter,
                                                       ConfigStructureSettings settings )
  {
    return super.getSelectValues( propertyKey, filter, settings );
  }

}
