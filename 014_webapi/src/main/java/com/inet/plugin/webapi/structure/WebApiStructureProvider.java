/*
 * Describes the web API entries of the configuration screen. The framework asks for categories,
 * property groups, properties and conditions by key, and each method answers only for its own key.
 * The keys chain together: the category added under the components group opens the property group,
 * whose key selects the three flags. Renaming one string without the next breaks the chain and
 * hides the flags.
 */
package com.inet.plugin.webapi.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fills the Configuration Screen for the WEB-API with structure
 */
public class WebApiStructureProvider extends AbstractStructureProvider
{

  /**
   * Flag to enable the remote gui
   */
  public static final ConfigKey remoteGuiEnabled = new ConfigKey( "webapi.remotegui.enabled", "true", Boolean.class );

  /**
   * Flag to show the remote gui icon in the header menu
   */
  public static final ConfigKey remoteGuiVisible = new ConfigKey( "webapi.remotegui.visible", "true", Boolean.class );

  /**
   * Flag for the public swagger access
   */
  public static final ConfigKey swaggerPublicEnabled = new ConfigKey( "webapi.swagger.public.enabled", "true", Boolean.class );

  /**
   * Adds the web API category only for the components category group and leaves the set unchanged
   * for any other group key; the advanced flag is ignored.
   */
  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                               @Nonnull ConfigStructureSettings settings )
  {
    if( "categorygroup.components".equals( groupKey ) )
    {
      // The category key doubles as the translation key for its label, and the same string is what
      // addPropertyGroupsTo, addConditionsTo and getCategoryIcon test for.
      categories.add( new ConfigCategory( 900, //
                                          "category.webapicore", //
                                          translate( settings, "category.webapicore" ),
                                          "webapicore.configuration" ) );
    }
  }

  /**
   * Contributes no groups of its own.
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
  {
  }

  /**
   * Adds the three flags only for the property group key created in addPropertyGroupsTo, in the
   * order remote GUI enabled, remote GUI visible, public swagger access.
   */
  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties,
                               @Nonnull String propertyGroupKey,
                               boolean advanced,
                               @Nonnull ConfigStructureSettings settings )
  {
    if( "dataprotection.webapicore".equals( propertyGroupKey ) )
    {
      addTo( configProperties, remoteGuiEnabled, settings );
      addTo( configProperties, remoteGuiVisible, settings );
      addTo( configProperties, swaggerPublicEnabled, settings );
    }
  }

  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups,
                                   @Nonnull String categoryKey,
                                   boolean advanced,
                                   @Nonnull ConfigStructureSettings settings )
  {
    if( "category.webapicore".equals( categoryKey ) )
    {
      // The group key is also its translation key and must equal the string checked in
      // addPropertiesTo.
      configPropertyGroups.add( new ConfigPropertyGroup( 200, //
                                                         "dataprotection.webapicore", //
                                                         translate( settings, "dataprotection.webapicore" ) ) );
    }
  }

  @Override
  public void addConditionsTo( @Nonnull List<ConfigConditionAction> actions,
                               @Nonnull String categoryKey,
                               boolean advanced,
                               @Nonnull ConfigStructureSettings settings )
  {
    if( "category.webapicore".equals( categoryKey ) )
    {
      ConditionGenerator generator = new ConditionGenerator();
      // Builds one action that enables remoteGuiVisible only while remoteGuiEnabled equals the
      // string "true", so the visibility flag depends on the enabled flag.
      actions.add( generator.enableActionFor( generator.createCondition().property( remoteGuiEnabled ).equals()
                                                       .value( Boolean.TRUE.toString() ), remoteGuiVisible ) );
    }
  }

  /**
   * Reports nothing for any category and leaves both lists untouched.
   */
  @Override
  public void validate( @Nullable String categoryKey,
                        @Nonnull ArrayList<ConfigValidationMsg> messages,
                        @Nonnull ArrayList<ConfigConditionAction> conditions,
                        @Nonnull ConfigStructureSettings settings )
  {
    // no validation
  }

  @Override
  public URL getCategoryIcon( @Nonnull String categoryKey )
  {
    if( "category.webapicore".equals( categoryKey ) )
    {
      // The path is resolved relative to the package of WebAPICoreServerPlugin, so the image must
      // sit in its client subfolder.
      return WebAPICoreServerPlugin.class.getResource( "client/web_api_48.png" );
    }
    // Any other category gets no icon from this provider.
    return null;
  }
}
