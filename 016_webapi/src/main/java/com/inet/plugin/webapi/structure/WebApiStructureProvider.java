/*
 * Contributes the Web API settings to the configuration structure in a chain of keys: the host
 * asks for categories of a group, property groups of a category and properties of a property
 * group, and each method adds entries only when the key it gets equals the key created one level
 * up. The result is one category holding one property group with three boolean settings, plus a
 * condition that ties the remote GUI visibility setting to the remote GUI enabled setting. Group
 * addition and validation add nothing.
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
 * Provider that offers an structure for the config api.
 */
public class WebApiStructureProvider extends AbstractStructureProvider {

  /**
   * Boolean setting with default "true"; its value drives the condition built in addConditionsTo,
   * which controls whether remoteGuiVisible can be edited.
   */
  public static final ConfigKey remoteGuiEnabled = new ConfigKey("webapi.remotegui.enabled", "true", Boolean.class);

  public static final ConfigKey remoteGuiVisible = new ConfigKey("webapi.remotegui.visible", "true", Boolean.class);

  public static final ConfigKey swaggerPublicEnabled =
      new ConfigKey("webapi.swagger.public.enabled", "true", Boolean.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public void addGroupsTo(@Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings) {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addCategoriesTo(@Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
      @Nonnull ConfigStructureSettings settings) {
    // Only the components category group receives this category; its key "category.webapicore" is
    // what getCategoryIcon, addPropertyGroupsTo and addConditionsTo match against.
    if ("categorygroup.components".equals(groupKey)) {
      categories.add(
          new ConfigCategory(900, "category.webapicore", translate(settings, "category.webapicore"), "webapicore.configuration"));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getCategoryIcon(@Nonnull String categoryID) {
    // Only this provider's own category gets an icon; for any other category ID the method returns
    // null.
    if ("category.webapicore".equals(categoryID)) {
      return WebAPICoreServerPlugin.class.getResource("client/web_api_48.png");
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> groups, @Nonnull String categoryKey, boolean advanced,
      @Nonnull ConfigStructureSettings settings) {
    // The property group key "dataprotection.webapicore" created here is the key addPropertiesTo
    // waits for.
    if ("category.webapicore".equals(categoryKey)) {
      groups.add(new ConfigPropertyGroup(200, "dataprotection.webapicore", translate(settings, "dataprotection.webapicore")));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertiesTo(@Nonnull Set<ConfigProperty> properties, @Nonnull String groupKey, boolean advanced,
      @Nonnull ConfigStructureSettings settings) {
    if ("dataprotection.webapicore".equals(groupKey)) {
      // All three settings are placed in the same property group.
      addTo(properties, remoteGuiEnabled, settings);
      addTo(properties, remoteGuiVisible, settings);
      addTo(properties, swaggerPublicEnabled, settings);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addConditionsTo(@Nonnull List<ConfigConditionAction> conditions, @Nonnull String categoryKey, boolean advanced,
                              @Nonnull ConfigStructureSettings settings) {
    if ("category.webapicore".equals(categoryKey)) {
      // Enables remoteGuiVisible only while remoteGuiEnabled holds the string "true", so hiding
      // the remote GUI can only be chosen while it is enabled.
      ConditionGenerator ci = new ConditionGenerator();
      // Remote GUI Enabled -> Visible
      conditions.add(ci.enableActionFor(ci.createCondition()
                                          .property(this.remoteGuiEnabled).equals().value(Boolean.TRUE.toString()),
                                        remoteGuiVisible));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate(@Nullable final String categoryKey, @Nonnull final ArrayList<ConfigValidationMsg> validations,
                       @Nonnull final ArrayList<ConfigConditionAction> actions, @Nonnull final ConfigStructureSettings settings) {

  }

}
