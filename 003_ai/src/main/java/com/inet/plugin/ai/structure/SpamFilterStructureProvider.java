/*
 * Adds the spam filter section to the server configuration under the category
 * "category.aiprovider". addPropertyGroupsTo registers one property group for that category, and
 * addPropertiesTo fills that group when asked for its key. The group holds an on/off switch, a
 * provider select, an action select, resource and priority selects, and the prompt text.
 * addConditionsTo enables or shows those fields depending on the switch and the chosen action, and
 * validate checks that a chosen resource or priority exists. getSelectValues answers the
 * "aiprovider" selector by parsing the provider list stored as JSON under
 * AIConfigKeys.PROVIDERS_KEY.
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
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates the SpamFilter option in the ServerConfiguration.
 */
public class SpamFilterStructureProvider extends AbstractStructureProvider
{
  /**
   * Prompt text sent for spam checks, added as the last property of the group; its default
   * describes the company as a customer support provider.
   */
  public static final ConfigKey SPAM_PROMPT_KEY = new ConfigKey("chatgpt.spamfilterprompt",
                                                                "We are a company providing customer support to our customers.",
                                                                String.class);

  /**
   * Master switch for the spam filter, default "false"; validate and the conditions compare its
   * stored value against the exact string "true".
   */
  public static final ConfigKey SPAM_ACTIVE_KEY = new ConfigKey("chatgpt.spamfilterprompt.active", "false",
                                                                Boolean.class);

  /**
   * Resource id used when the action is "chatgpt.spamfilterprompt.resource"; validate resolves it
   * through HDUsersAndGroups.getResourceGroupUUID.
   */
  public static final ConfigKey SPAM_RESOURCE_ID_KEY = new ConfigKey("chatgpt.spamfilterprompt.resource.id", "0",
                                                                     Integer.class);

  /**
   * Priority id used when the action is "chatgpt.spamfilterprompt.priority"; validate looks it up
   * in PriorityManager and rejects missing or deleted priorities.
   */
  public static final ConfigKey SPAM_PRIORITY_ID_KEY = new ConfigKey("chatgpt.spamfilterprompt.priority.id", "0",
                                                                     Integer.class);

  /**
   * Chosen spam action, default delete; its value must be one of the three option keys built in
   * addPropertiesTo, which validate and addConditionsTo compare against.
   */
  public static final ConfigKey SPAM_ACTION_KEY = new ConfigKey("chatgpt.spamfilterprompt.action",
                                                                "chatgpt.spamfilterprompt.delete", String.class);

  /**
   * Adds no groups, because the property group below attaches to the category key
   * "category.aiprovider".
   */
  @Override
  public void addGroupsTo(@Nonnull Set<ConfigGroup> configGroups, boolean b,
                          @Nonnull ConfigStructureSettings configStructureSettings)
  {

  }

  /**
   * Adds no categories either, so the section only appears inside the AI provider category.
   */
  @Override
  public void addCategoriesTo(@Nonnull Set<ConfigCategory> categories, @Nonnull String key, boolean b,
                              @Nonnull ConfigStructureSettings configStructureSettings)
  {

  }

  /**
   * No icon, since this provider adds no category of its own.
   */
  @Nullable
  @Override
  public URL getCategoryIcon(@Nonnull String key)
  {
    return null;
  }

  /**
   * The group key passed here is the same string addPropertiesTo checks, so renaming it in one
   * place requires renaming it in the other.
   */
  @Override
  public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey,
                                  boolean b, @Nonnull ConfigStructureSettings configStructureSettings)
  {
    if ("category.aiprovider".equals(categoryKey))
    {
      // Order value 9999 with a localized title from the plugin's message bundle.
      configPropertyGroups.add(new ConfigPropertyGroup(9999, "helpdesk.email.einlesen.spamfilter",
                                                       AIServerPlugin.MSG.getMsg("spamfilter.group.title")));
    }
  }

  @Override
  public void addPropertiesTo(@Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroupKey, boolean b,
                              @Nonnull ConfigStructureSettings configStructureSettings)
  {
    // Fills only the spam filter group; every other property group key leaves the set unchanged.
    if ("helpdesk.email.einlesen.spamfilter".equals(propertyGroupKey))

    {
      // Label row that shows the localized "GPTSpam.label" text above the settings.
      addTo(properties, "GPTSpam.left", "KeyLabel", translate(configStructureSettings, "GPTSpam.label"),
            configStructureSettings);
      addTo(properties, SPAM_ACTIVE_KEY, configStructureSettings);
      List<AIProvider> providers;
      // A missing or malformed provider JSON value makes fromJson throw, and the catch falls back
      // to an empty list.
      try {
        String providersJson = configStructureSettings.getValue(AIConfigKeys.PROVIDERS_KEY);
        providers = (ArrayList)new Json().fromJson(providersJson, new JsonParameterizedType(ArrayList.class, new Type[] { AIProvider.class }), new HashMap());
      } catch (Exception ex) {
        providers = new ArrayList<>();
      }
      // Provider select under the key "spam.aiprovider", with an empty default; the condition in
      // addConditionsTo enables it only while the switch is on.
      addTo(properties, new ConfigKey("spam.aiprovider"), "SelectEdit", configStructureSettings, "");
      // The option keys are the same strings validate and addConditionsTo test, for example
      // selecting "chatgpt.spamfilterprompt.priority" makes the priority select visible and
      // checked.
      List<LocalizedKey> options = new ArrayList<>();
      options.add(new LocalizedKey("chatgpt.spamfilterprompt.delete",
                                   AIServerPlugin.MSG.getMsg("chatgpt.spamfilterprompt.delete")));
      options.add(new LocalizedKey("chatgpt.spamfilterprompt.resource",
                                   AIServerPlugin.MSG.getMsg("chatgpt.spamfilterprompt.resource")));
      options.add(new LocalizedKey("chatgpt.spamfilterprompt.priority",
                                   AIServerPlugin.MSG.getMsg("chatgpt.spamfilterprompt.priority")));
      addSelectTo(properties, SPAM_ACTION_KEY, configStructureSettings, options);
      List<LocalizedKey> resources = getResourceKeys();
      // Resource select of type "FixNumber" with order 400; its current value is read from the
      // settings and its options come from getResourceKeys.
      properties.add(new SelectConfigProperty(400, SPAM_RESOURCE_ID_KEY.getKey(), "FixNumber",
                                              AIServerPlugin.MSG.getMsg(SPAM_RESOURCE_ID_KEY.getKey()),
                                              configStructureSettings.getValue(SPAM_RESOURCE_ID_KEY.getKey()), "",
                                              resources));
      List<LocalizedKey> priorities = getPriorityKeys();
      // Priority select built the same way, with options from getPriorityKeys.
      properties.add(new SelectConfigProperty(400, SPAM_PRIORITY_ID_KEY.getKey(), "FixNumber",
                                              AIServerPlugin.MSG.getMsg(SPAM_PRIORITY_ID_KEY.getKey()),
                                              configStructureSettings.getValue(SPAM_PRIORITY_ID_KEY.getKey()), "",
                                              priorities));
      addTo(properties, SPAM_PROMPT_KEY, configStructureSettings);
    }
  }

  /**
   * Overridable source of the resource options shown in the resource select.
   */
  protected List<LocalizedKey> getResourceKeys()
  {
    return LocalizedKeyListFactory.getResources();
  }

  /**
   * Priority options are loaded through the ConnectionFactory singleton held by the plugin
   * manager.
   */
  protected List<LocalizedKey> getPriorityKeys()
  {
    return LocalizedKeyListFactory.getPriorities(
      ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class));
  }

  @Override
  public void validate(@Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                       @Nonnull ArrayList<ConfigConditionAction> conditionActions,
                       @Nonnull ConfigStructureSettings configStructureSettings)
  {
    // Validation runs only for the AI provider category; a null categoryKey also returns here,
    // because equals is called on the literal.
    if (!"category.aiprovider".equals(categoryKey))
    {
      return;
    }
    // Nothing is checked while the switch is off, so stale resource or priority ids are then
    // accepted.
    if ("true".equals(configStructureSettings.getValue(SPAM_ACTIVE_KEY)))
    {
      if ("chatgpt.spamfilterprompt.resource".equals(configStructureSettings.getValue(SPAM_ACTION_KEY)))
      {
        String resourceId = configStructureSettings.getValue(SPAM_RESOURCE_ID_KEY);
        // A missing id, or an id with no resource group behind it, adds an Invalid message tied to
        // the resource key so the form marks that field.
        if (resourceId == null || HDUsersAndGroups.getResourceGroupUUID(Integer.valueOf(resourceId)) == null)
        {
          messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                               AIServerPlugin.MSG.getMsg("GPTSpam.needVal"),
                                               SpamFilterStructureProvider.SPAM_RESOURCE_ID_KEY));
        }
      }
      else if ("chatgpt.spamfilterprompt.priority".equals(configStructureSettings.getValue(SPAM_ACTION_KEY)))
      {
        String priorityId = configStructureSettings.getValue(SPAM_PRIORITY_ID_KEY);
        // A null id skips the lookup; for example, id "3" naming a deleted priority yields a
        // PriorityVO with isDeleted true and therefore the Invalid message.
        PriorityVO priority = priorityId == null ? null : PriorityManager.getInstance().get(Integer.valueOf(priorityId));
        if (priority == null || priority.isDeleted())
        {
          messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                               AIServerPlugin.MSG.getMsg("GPTSpam.needVal"),
                                               SPAM_PRIORITY_ID_KEY));
        }
      }
    }
  }

  @Override
  public void addConditionsTo(@Nonnull List<ConfigConditionAction> configConditionActions, @Nonnull String categoryKey,
                              boolean b, @Nonnull ConfigStructureSettings configStructureSettings)
  {
    // The switch enables the provider select, the prompt and the action select, while the resource
    // and priority selects are only shown when the switch is on and the action matches.
    ConditionGenerator generator = new ConditionGenerator();
    if ("category.aiprovider".equals(categoryKey))
    {
      ConfigCondition spamActiveCondition = generator.createCondition().property(SPAM_ACTIVE_KEY).equals().value(
        "true");
      configConditionActions.add(generator.enableActionFor(spamActiveCondition, "spam.aiprovider"));
      configConditionActions.add(generator.enableActionFor(spamActiveCondition, SPAM_PROMPT_KEY));
      configConditionActions.add(generator.enableActionFor(spamActiveCondition, SPAM_ACTION_KEY));
      ConfigCondition actionResourceCondition = generator.createCondition().property(SPAM_ACTION_KEY).equals().value(
        "chatgpt.spamfilterprompt.resource");
      // Both conditions are combined with and, so switching the filter off hides the resource
      // select even if the stored action is still resource.
      configConditionActions.add(
        generator.visibleActionFor(generator.createCondition().and(spamActiveCondition, actionResourceCondition),
                                   SPAM_RESOURCE_ID_KEY));
      ConfigCondition actionPriorityCondition = generator.createCondition().property(SPAM_ACTION_KEY).equals().value(
        "chatgpt.spamfilterprompt.priority");
      // Same rule for the priority select with the priority action.
      configConditionActions.add(
        generator.visibleActionFor(generator.createCondition().and(spamActiveCondition, actionPriorityCondition),
                                   SPAM_PRIORITY_ID_KEY));
    }
  }

  @Override
  @Nullable
  public List<LocalizedKey> getSelectValues(@Nonnull String selectorType, String categoryKey,
                                            ConfigStructureSettings configStructureSettings)
  {
    // Any other selector type is answered by the superclass.
    if (!"aiprovider".equals(selectorType))
    {
      return super.getSelectValues(selectorType, categoryKey, configStructureSettings);
    }

    List<AIProvider> providers;
    try {
      // Parse failures, including a missing value, yield an empty option list instead of an error.
      String providersJson = configStructureSettings.getValue(AIConfigKeys.PROVIDERS_KEY);
      providers = (ArrayList)new Json().fromJson(providersJson, new JsonParameterizedType(ArrayList.class, new Type[] { AIProvider.class }), new HashMap());
    } catch (Exception ex) {
      providers = new ArrayList<>();
    }
    // Each provider becomes one option whose key and label are both its display name; for example
    // providers "Local" and "Cloud" give two options stored by those names.
    return providers.stream().map(provider -> new LocalizedKey(provider.displayname, provider.displayname)).collect(Collectors.toList());
  }
}
