/*
 * Adds the AI translations settings page to the configuration UI under the AI category group,
 * which this class does not create. One property group holds an activation switch, a provider
 * select and multi-line extra instructions. The provider options are a default entry followed by
 * the configured AI providers parsed from stored JSON. A condition enables the provider and
 * instructions fields only while the switch is true. There is no validation, and save returns NONE
 * for every key.
 */
package com.inet.plugin.ai.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.plugin.ai.translations.AiTranslationsProvider;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure provider for the translation options
 */
public class TranslationsConfigStructure extends AbstractStructureProvider
{
  public TranslationsConfigStructure()
  {
    // Hands the superclass the base name of the AITranslations message bundle.
    super( "com.inet.plugin.ai.structure.i18n.AITranslations" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                               @Nonnull ConfigStructureSettings settings )
  {
    // This class adds no group of its own. It relies on "categorygroup.ai" being added by
    // SpamFilterConfigStructure.
    if( "categorygroup.ai".equals( groupKey ) )
    {
      categories.add( new ConfigCategory( 502, "category.ai.translations",
                                          translate( settings, "category.ai.translations" ),
                                          "ai-integration.translations" ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getCategoryIcon( @Nonnull String key )
  {
    // Looked up beside this class; any other key, or a missing file, gives null.
    if( "category.ai.translations".equals( key ) )
    {
      return getClass().getResource( "ai_translate_48.svg" );
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> groups, @Nonnull String categoryKey, boolean advanced,
                                   @Nonnull ConfigStructureSettings settings )
  {
    if( "category.ai.translations".equals( categoryKey ) )
    {
      groups.add( new ConfigPropertyGroup( 100, "group.ai.translations.provider",
                                           translate( settings, "group.ai.translations.provider" ) ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String groupKey, boolean advanced,
                               @Nonnull ConfigStructureSettings settings )
  {
    if( "group.ai.translations.provider".equals( groupKey ) )
    {
      // The activation switch comes first; the fields below depend on it through addConditionsTo.
      addBooleanTo( properties, AiTranslationsProvider.activeKey, settings );

      ArrayList<HashMap> providers;
      List<LocalizedKey> providerList = new ArrayList<>();
      try
      {
        // Any exception while reading or parsing the provider JSON leaves an empty list, so only
        // the default entry remains selectable.
        String providerAsJson = settings.getValue( AIProviderManager.AI_PROVIDERS );
        // the configured providers are stored as a JSON list of maps
        providers =
                  new Json().fromJson( providerAsJson, new JsonParameterizedType( ArrayList.class, HashMap.class ),
                                       Json.NULL_MAP );
      }
      catch( Exception e )
      {
        providers = new ArrayList<>();
      }
      // Providers without a non-blank displayname are skipped, and each name is both the stored
      // key and the label.
      providers.forEach( provider -> {
        String name = (String)provider.get( "displayname" );
        if( name != null && !name.isBlank() )
        {
          providerList.add( new LocalizedKey( name, name ) );
        }
      } );

      String value = settings.getValue( AiTranslationsProvider.providerKey );
      // The default entry is inserted at index 0 after the configured providers are collected, so
      // it always heads the list. With providers A and B the options read default, A, B.
      providerList.add( 0, new LocalizedKey( "__DEFAULT__", translate( settings, "aiprovider.default" ) ) );

      // A blank or unset stored provider selects the default entry rather than the first
      // configured provider.
      if( value == null || value.isBlank() )

      {
        value = "__DEFAULT__";
      }

      addSelectTo( properties, AiTranslationsProvider.providerKey, value, settings, providerList );

      // Extra instructions are edited as multi-line text instead of a single-line field.
      addTo( properties, AiTranslationsProvider.extraInstructionsKey, "MultiLineText", settings );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> validationMsgs,
                        @Nonnull ArrayList<ConfigConditionAction> conditionActions,
                        @Nonnull ConfigStructureSettings settings )
  {
    // no validation needed
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditionActions, @Nonnull String categoryKey,
                               boolean advanced, @Nonnull ConfigStructureSettings settings )
  {
    if( "category.ai.translations".equals( categoryKey ) )
    {
      // One condition on the switch being "true" drives both enable actions, so the provider
      // select and the instructions stay disabled while the switch is off.
      var condition = new ConfigCondition( ConfigCondition.Operation.Equals, AiTranslationsProvider.activeKey.getKey(),
                                           "true" );
      conditionActions.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable,
                                                       AiTranslationsProvider.providerKey.getKey(),
                                                       condition ) );
      conditionActions.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable,
                                                       AiTranslationsProvider.extraInstructionsKey.getKey(),
                                                       condition ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ConfigStructure.SaveState save( String userKey, String value, @Nonnull ConfigStructureSettings settings )
  {
    // Returns NONE for every key and value without looking at the settings.
    return ConfigStructure.SaveState.NONE;
  }
}
