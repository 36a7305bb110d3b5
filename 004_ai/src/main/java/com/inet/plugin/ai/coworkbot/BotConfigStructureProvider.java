/*
 * Adds the bot's on/off switch to the configuration and stores it. It contributes no groups or
 * categories of its own. It adds one property group to the existing category.aiprovider category,
 * fills that group with a label and a boolean toggle, and persists that toggle's key in save.
 * Validation and conditions are left empty.
 */
package com.inet.plugin.ai.coworkbot;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.plugin.ai.AIServerPlugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Config options for the Co-Work bot.
 * 
 *
 */
public class BotConfigStructureProvider extends AbstractStructureProvider {

  /**
   * Enabled by default through the "true" default value. The command handler reads this same key
   * through a ConfigValue, so saving false stops commands from being handled and listed there.
   */
  public final static ConfigKey ENABLED_KEY = new ConfigKey("cowork.ai.bot.active", "true", Boolean.class);
  
  @Override
  public void addGroupsTo(@Nonnull Set<ConfigGroup> groups, boolean full, @Nonnull ConfigStructureSettings settings) {
    
  }

  @Override
  public void addCategoriesTo(@Nonnull Set<ConfigCategory> categories, @Nonnull String group, boolean full, @Nonnull ConfigStructureSettings settings) {
    
  }

  @Override
  public URL getCategoryIcon(@Nonnull String category) {
    return null;
  }

  @Override
  public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String category, boolean full, @Nonnull ConfigStructureSettings settings) {
    if ("category.aiprovider".equals(category)) {
      // Added only for category.aiprovider; this group key must match the one checked in
      // addPropertiesTo, or the group shows no properties.
      propertyGroups.add(new ConfigPropertyGroup(9999, "helpdesk.bot.configuration", AIServerPlugin.MSG.getMsg("bot.group.title")));
    }
  }

  @Override
  public void addPropertiesTo(@Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroup, boolean full, @Nonnull ConfigStructureSettings settings) {
    if ("helpdesk.bot.configuration".equals(propertyGroup)) {
      // Adds a label row, then the toggle, which starts from the currently stored value of
      // ENABLED_KEY.
      properties.add(new ConfigProperty(0, "GPTSpam.left", "KeyLabel", AIServerPlugin.MSG.getMsg("GPTSpam.left"), AIServerPlugin.MSG.getMsg("bot.label"), null, null));
      properties.add(new BooleanConfigProperty(0, ENABLED_KEY.getKey(), "Boolean", AIServerPlugin.MSG.getMsg("bot.activate"), null, null, settings.getValue(ENABLED_KEY)));
    }
  }

  @Override
  public void validate(@Nullable String property, @Nonnull ArrayList<ConfigValidationMsg> messages,
                       @Nonnull ArrayList<ConfigConditionAction> conditions,
                       @Nonnull ConfigStructureSettings settings) {
    
  }

  @Override
  public void addConditionsTo(@Nonnull List<ConfigConditionAction> actionList, @Nonnull String property, boolean full, @Nonnull ConfigStructureSettings settings) {
    
  }

  @Override
  public ConfigStructure.SaveState save(String key, String value, @Nonnull ConfigStructureSettings settings) {
    // Only the toggle's key is stored here and answered with SAVE; any other key is left untouched
    // and answered with NONE.
    if (ENABLED_KEY.getKey().equals(key)) {
      settings.save(ENABLED_KEY, value);
      return ConfigStructure.SaveState.SAVE;
    }
    return ConfigStructure.SaveState.NONE;
  }
}
