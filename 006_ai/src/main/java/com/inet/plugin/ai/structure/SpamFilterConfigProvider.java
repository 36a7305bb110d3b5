/*
 * Contributes the AI spam filter page to the configuration structure. It adds a group, one
 * category, one property group and its properties, together with the rules that enable or show
 * them, the validation of the chosen action, and the list of providers offered for selection. Each
 * level is keyed by the string added one level up, so every method acts only when handed that key.
 * The static ConfigKeys are the stored settings with their defaults. The stored value of
 * spamFilterAction is one of the three action keys offered in addPropertiesTo, and it decides
 * which id setting is shown and validated.
 */
package com.inet.plugin.ai.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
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

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration provider for the AI Spam Filter.
 */
public class SpamFilterConfigProvider extends AbstractStructureProvider
{

  /**
   * Holds the prompt text as a String, with the company sentence shown here as its default.
   */
  public static final ConfigKey spamFilterPrompt = new ConfigKey( "chatgpt.spamfilterprompt",
                                                                  "We are a company providing customer support "
                                                                      + "to our customers.",
                                                                  String.class );

  /**
   * Stored as the text "true" or "false". validate and addConditionsTo both compare against the
   * literal "true".
   */
  public static final ConfigKey spamFilterActive = new ConfigKey( "chatgpt.spamfilterprompt.active", "false",
                                                                  Boolean.class );

  /**
   * Id of the resource used by the resource action, with default "0". validate parses the stored
   * text with Integer.valueOf.
   */
  public static final ConfigKey spamFilterResourceId = new ConfigKey( "chatgpt.spamfilterprompt.resource.id", "0",
                                                                      Integer.class );

  /**
   * Id of the priority used by the priority action. It is checked against PriorityManager, where a
   * deleted priority counts as invalid.
   */
  public static final ConfigKey spamFilterPriorityId = new ConfigKey( "chatgpt.spamfilterprompt.priority.id", "0",
                                                                      Integer.class );

  /**
   * The stored value is one of the three action keys listed in addPropertiesTo. The default is the
   * delete action, which needs no further id.
   */
  public static final ConfigKey spamFilterAction = new ConfigKey( "chatgpt.spamfilterprompt.action",
                                                                  "chatgpt.spamfilterprompt.delete", String.class );

  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups,
                           boolean advanced,
                           @Nonnull ConfigStructureSettings settings )
  {
    // This group key is the one addCategoriesTo matches.
    groups.add( new ConfigGroup( 103, "categorygroup.ai", translate( settings, "categorygroup.ai" ), null ) );
  }

  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories,
                               @Nonnull String groupKey,
                               boolean advanced,
                               @Nonnull ConfigStructureSettings settings )
  {
    // Only the AI group gets a category, and any other group key adds nothing.
    switch( groupKey )
    {
      case "categorygroup.ai":
        categories.add( new ConfigCategory( 200, "category.ai.spamfilter",
                                            translate( settings, "category.ai.spamfilter" ), "ai-integration.spamfilter" ) );
        break;
    }
  }

  @Override
  public @Nullable URL getCategoryIcon( @Nonnull String categoryKey )
  {
    if( "category.ai.spamfilter".equals( categoryKey ) )
    {
      // The icon is resolved relative to this class's package. Null is returned for every other
      // category, and also when the resource cannot be found.
      return getClass().getResource( "ai_spamfilter_48.svg" );
    }

    return null;
  }

  @Override
  public void addPropertyGroupsTo( @Nonnull final Set<ConfigPropertyGroup> configPropertyGroups,
                                   @Nonnull String categoryKey,
                                   boolean advanced,
                                   @Nonnull ConfigStructureSettings settings )
  {
    if( "category.ai.spamfilter".equals( categoryKey ) )
    {
      // This property group key is the one addPropertiesTo matches.
      configPropertyGroups
          .add( new ConfigPropertyGroup( 100, "group.ai.spamfilter", AIServerPlugin.MSG.getMsg( "spamfilter.group.title" ) ) );
    }
  }

  @Override
  public void addPropertiesTo( @Nonnull final Set<ConfigProperty> configProperties,
                               @Nonnull String propertyGroupKey,
                               boolean advanced,
                               @Nonnull ConfigStructureSettings settings )
  {
    if( "group.ai.spamfilter".equals( propertyGroupKey ) )
    {
      // Properties are added in this sequence: a label, the on/off switch, the provider selection,
      // the action selection, the two id selections, and last the prompt.
      addTo( configProperties, "GPTSpam.left", "KeyLabel", translate( settings, "GPTSpam.label" ), settings );
      addTo( configProperties, spamFilterActive, settings );
      // The provider field gets no fixed choices here. Its values come from getSelectValues, which
      // handles "spam.aiprovider".
      addTo( configProperties, new ConfigKey( "spam.aiprovider" ), "SelectEdit", settings, "" );

      List<LocalizedKey> localizedKeys = new ArrayList<>();
      // Each LocalizedKey pairs a stored value with its translated label. These three values are
      // the only actions that validate and addConditionsTo tell apart, and delete needs no extra
      // setting.
      localizedKeys
          .add( new LocalizedKey( "chatgpt.spamfilterprompt.delete",
                                  AIServerPlugin.MSG.getMsg( "chatgpt.spamfilterprompt.delete" ) ) );
      localizedKeys
          .add( new LocalizedKey( "chatgpt.spamfilterprompt.resource",
                                  AIServerPlugin.MSG.getMsg( "chatgpt.spamfilterprompt.resource" ) ) );
      localizedKeys
          .add( new LocalizedKey( "chatgpt.spamfilterprompt.priority",
                                  AIServerPlugin.MSG.getMsg( "chatgpt.spamfilterprompt.priority" ) ) );
      addSelectTo( configProperties, spamFilterAction, settings, localizedKeys );

      // The resource and priority selects are built directly as SelectConfigProperty, so their
      // choices come from getResourceValues and getPriorityValues. Both show the currently stored
      // value and use the ConfigKey name as the message key for their label.
      List<LocalizedKey> localizedResourceKeys = getResourceValues();
      configProperties
          .add( new SelectConfigProperty( 401, spamFilterResourceId.getKey(), "FixNumber",
                                          AIServerPlugin.MSG.getMsg( spamFilterResourceId.getKey() ),
                                          settings.getValue( spamFilterResourceId.getKey() ), "",
                                          localizedResourceKeys ) );

      List<LocalizedKey> localizedPriorityKeys = getPriorityValues();
      configProperties
          .add( new SelectConfigProperty( 402, spamFilterPriorityId.getKey(), "FixNumber",
                                          AIServerPlugin.MSG.getMsg( spamFilterPriorityId.getKey() ),
                                          settings.getValue( spamFilterPriorityId.getKey() ), "",
                                          localizedPriorityKeys ) );

      addTo( configProperties, spamFilterPrompt, settings );
    }
  }

  /**
   * Get a list of localized values for resource.
   * 
   * @return the localized resource values
   */
  protected List<LocalizedKey> getResourceValues()
  {
    // Protected, so a subclass can supply another list. The default list comes from
    // LocalizedKeyListFactory.
    return LocalizedKeyListFactory.getResources();
  }

  /**
   * Get a list of localized values for priority.
   * 
   * @return the localized priority values
   */
  protected List<LocalizedKey> getPriorityValues()
  {
    // Looks up the shared ConnectionFactory from the plugin manager on every call and hands it to
    // the factory that builds the priority list.
    ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
    return LocalizedKeyListFactory.getPriorities( connectionFactory );
  }

  @Override
  public void validate( @Nullable String categoryKey,
                        @Nonnull ArrayList<ConfigValidationMsg> messages,
                        @Nonnull ArrayList<ConfigConditionAction> conditions,
                        @Nonnull ConfigStructureSettings settings )
  {
    // Other categories are skipped. Within this one, nothing is checked while the filter is off or
    // when the action is delete.
    if( !"category.ai.spamfilter".equals( categoryKey ) )
    {
      return;
    }
    if( "true".equals( settings.getValue( spamFilterActive ) ) )
    {
      if( "chatgpt.spamfilterprompt.resource".equals( settings.getValue( spamFilterAction ) ) )
      {
        // The check passes only when the stored id parses as an integer and maps to a resource
        // group UUID. A null id or an unknown resource falls through to an Invalid message
        // attached to the resource id key. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException out of validate.
        String entryId = settings.getValue( spamFilterResourceId );
        if( entryId != null )
        {
          Integer resourceId = Integer.valueOf( entryId );
          var resource = HDUsersAndGroups.getResourceGroupUUID( resourceId );
          if( resource != null )
          {
            return;
          }
        }
        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, AIServerPlugin.MSG.getMsg( "GPTSpam.needVal" ),
                                               spamFilterResourceId ) );
      }
      else if( "chatgpt.spamfilterprompt.priority".equals( settings.getValue( spamFilterAction ) ) )
      {
        // Priorities follow the same pattern: the id must resolve through PriorityManager to an
        // entry that is not marked deleted, otherwise an Invalid message is attached to the
        // priority id key. For example, a stored "5" naming a deleted priority produces the
        // message.
        String entryId = settings.getValue( spamFilterPriorityId );
        if( entryId != null )
        {
          Integer categoryId = Integer.valueOf( entryId );
          PriorityVO priorityVO = PriorityManager.getInstance().get( categoryId );
          if( priorityVO != null && !priorityVO.isDeleted() )
          {
            return;
          }
        }
        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, AIServerPlugin.MSG.getMsg( "GPTSpam.needVal" ),
                                               spamFilterPriorityId ) );
      }
    }
  }

  @Override
  public void addConditionsTo( @Nonnull final List<ConfigConditionAction> configConditions,
                               @Nonnull final String categoryKey,
                               boolean advanced,
                               @Nonnull ConfigStructureSettings settings )
  {
    // A new generator is made on every call, but conditions are added only for the spam filter
    // category.
    ConditionGenerator generator = new ConditionGenerator();
    if( "category.ai.spamfilter".equals( categoryKey ) )
    {
      // One shared condition, active equals "true", enables the provider, prompt and action
      // fields, so all three stay disabled while the filter is off.
      ConfigCondition spamFilterActiveCondition = generator.createCondition().property( spamFilterActive ).equals()
                                                           .value( "true" );
      configConditions.add( generator.enableActionFor( spamFilterActiveCondition, "spam.aiprovider" ) );
      configConditions.add( generator.enableActionFor( spamFilterActiveCondition, spamFilterPrompt ) );
      configConditions.add( generator.enableActionFor( spamFilterActiveCondition, spamFilterAction ) );

      // The id fields are made visible, not just enabled, only when the filter is on and the
      // action matches. The resource id shows for the resource action, the priority id for the
      // priority action, and neither for delete. These are the same cases validate checks.
      ConfigCondition gptPropActionCondition = generator.createCondition().property( spamFilterAction ).equals()
                                                        .value( "chatgpt.spamfilterprompt.resource" );
      ConfigCondition spamFilterActionResource = generator.createCondition()
                                                          .and( spamFilterActiveCondition,
                                                                gptPropActionCondition );
      configConditions.add( generator.visibleActionFor( spamFilterActionResource, spamFilterResourceId ) );

      ConfigCondition gptPriorityActionCondition = generator.createCondition().property( spamFilterAction )
                                                            .equals().value( "chatgpt.spamfilterprompt.priority" );
      ConfigCondition spamFilterActionPriority = generator.createCondition()
                                                          .and( spamFilterActiveCondition,
                                                                gptPriorityActionCondition );
      configConditions.add( generator.visibleActionFor( spamFilterActionPriority, spamFilterPriorityId ) );
    }
  }

  @Override
  public @Nullable List<LocalizedKey> getSelectValues( @Nonnull String key,
                                                       String suggestFilter,
                                                       ConfigStructureSettings settings )
  {
    // Only "spam.aiprovider" gets the list of configured providers. Every other key goes to the
    // superclass.
    if( !"spam.aiprovider".equals( key ) )
    {
      return super.getSelectValues( key, suggestFilter, settings );
    }

    // Reads the AI_PROVIDERS setting, a JSON array of objects, into a list of string maps. Any
    // exception while reading or parsing leaves an empty list, so no choices are offered.
    List<Map<String, String>> providerSettings;
    try
    {
      Json json = new Json();
      String value = settings.getValue( AIProviderSettings.AI_PROVIDERS );
      providerSettings = json.fromJson( value, new JsonParameterizedType( ArrayList.class, new Type[] { HashMap.class } ),
                                        new HashMap<>() );
    }
    catch( Exception e )
    {
      providerSettings = new ArrayList<>();
    }

    // Each provider's "displayname" serves as both the stored value and the label, so the spam
    // filter refers to a provider by that name. An entry without "displayname" contributes null
    // for both.
    return providerSettings.stream()
                           .map( providerSetting -> new LocalizedKey( providerSetting.get( "displayname" ),
                                                                      providerSetting.get( "displayname" ) ) )
                           .collect( Collectors.toList() );
  }
}
