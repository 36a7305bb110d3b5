/*
 * Declares the spam filter config keys that SpamFilter reads and builds their settings UI inside
 * the "cowork.gpt" category. The UI is a property group with a label, the enable flag, an action
 * select, resource and priority selects, and the context prompt. validate reports an invalid
 * setting when the filter is on and the chosen action's target does not resolve. addConditionsTo
 * enables the prompt and action fields only while the filter is active. It also shows the resource
 * select only for the resource action and the priority select only for the priority action.
 */
package com.inet.plugin.chatgpt.structure;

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
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.chatgpt.ChatGPTServerPlugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SpamFilterStructureProvider extends AbstractStructureProvider {

    /**
     * Default context text, inserted into the spam prompt that SpamFilter builds.
     */
    public static final ConfigKey spamFilterPrompt = new ConfigKey( "chatgpt.spamfilterprompt",
            "We are a company providing customer support to our customers.",
            String.class);

    /**
     * The filter is off by default.
     */
    public static final ConfigKey spamFilterActive = new ConfigKey( "chatgpt.spamfilterprompt.active", "false", Boolean.class);
    /**
     * Both ids default to 0. validate reports them when they do not resolve to an existing
     * resource group or an undeleted priority.
     */
    public static final ConfigKey resourceIdSetting = new ConfigKey( "chatgpt.spamfilterprompt.resource.id", "0", Integer.class);
    public static final ConfigKey priorityIdSetting = new ConfigKey( "chatgpt.spamfilterprompt.priority.id", "0", Integer.class);
    /**
     * The default action is delete. The stored value is the option key that SpamFilter switches
     * on.
     */
    public static final ConfigKey spamFilterAction = new ConfigKey( "chatgpt.spamfilterprompt.action",
            "chatgpt.spamfilterprompt.delete",
            String.class);

    @Override
    public void addGroupsTo(@Nonnull Set<ConfigGroup> configGroups, boolean b, @Nonnull ConfigStructureSettings configStructureSettings) {

    }

    @Override
    public void addCategoriesTo(@Nonnull Set<ConfigCategory> set, @Nonnull String s, boolean b, @Nonnull ConfigStructureSettings configStructureSettings) {

    }

    @Override
    public URL getCategoryIcon(@Nonnull String s) {
        return null;
    }

    @Override
    public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> set, @Nonnull String s, boolean b, @Nonnull ConfigStructureSettings configStructureSettings) {
        if ("cowork.gpt".equals( s )) {
            // Puts the spam filter group into the ChatGPT category with order 9999 and a localized
            // title.
            set.add(new ConfigPropertyGroup(9999, "helpdesk.email.einlesen.spamfilter", ChatGPTServerPlugin.MSG.getMsg("spamfilter.group.title")));
        }
    }

    @Override
    public void addPropertiesTo(@Nonnull Set<ConfigProperty> set, @Nonnull String s, boolean b, @Nonnull ConfigStructureSettings configStructureSettings) {
        if ("helpdesk.email.einlesen.spamfilter".equals( s ) ) {

            // A label-only entry of type "KeyLabel" that shows the translated "GPTSpam.label"
            // text.
            addTo(set, "GPTSpam.left", "KeyLabel",
                    translate(configStructureSettings, "GPTSpam.label"),
                    configStructureSettings);

            addTo( set, spamFilterActive, configStructureSettings );

            // The option keys must match the case labels in SpamFilter, or the chosen action does
            // nothing.
            List<LocalizedKey> options = new ArrayList<>();
            options.add(new LocalizedKey("chatgpt.spamfilterprompt.delete", ChatGPTServerPlugin.MSG.getMsg("chatgpt.spamfilterprompt.delete")));
            options.add(new LocalizedKey("chatgpt.spamfilterprompt.resource", ChatGPTServerPlugin.MSG.getMsg("chatgpt.spamfilterprompt.resource")));
            options.add(new LocalizedKey("chatgpt.spamfilterprompt.priority", ChatGPTServerPlugin.MSG.getMsg("chatgpt.spamfilterprompt.priority")));

            addSelectTo( set, spamFilterAction, configStructureSettings, options );

            // add resources
            List<LocalizedKey> resources = getResourceOptions();
            // A "FixNumber" select with order 400, filled with the current raw string value and
            // the resource list.
            set.add( new SelectConfigProperty(400, resourceIdSetting.getKey(), "FixNumber",
                    ChatGPTServerPlugin.MSG.getMsg(resourceIdSetting.getKey()),
                    configStructureSettings.getValue(resourceIdSetting.getKey()),
                    "", resources));

            List<LocalizedKey> priorities = getPriorityOptions();
            set.add( new SelectConfigProperty(400, priorityIdSetting.getKey(), "FixNumber",
                    ChatGPTServerPlugin.MSG.getMsg(priorityIdSetting.getKey()),
                    configStructureSettings.getValue(priorityIdSetting.getKey()),
                    "", priorities));

            addTo( set, spamFilterPrompt, configStructureSettings );

        }
    }

    /**
     * Overridable source of the resource options. By default it comes from
     * LocalizedKeyListFactory.
     */
    protected List<LocalizedKey> getResourceOptions() {
        return LocalizedKeyListFactory.getResources();
    }

    protected List<LocalizedKey> getPriorityOptions() {
        // Priorities are listed through the single ConnectionFactory instance registered with the
        // plugin manager.
        return LocalizedKeyListFactory.getPriorities(ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class));
    }

    @Override
    public void validate(@Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> arrayList1, @Nonnull ConfigStructureSettings configStructureSettings) {
        // Only the "cowork.gpt" category is checked. Any other category returns without messages.
        if (!"cowork.gpt".equals(category)) {
            return;
        }
        // The flag is compared with the string "true", so only that exact stored value turns
        // checking on.
        if ("true".equals(configStructureSettings.getValue(spamFilterActive))) {
            if ("chatgpt.spamfilterprompt.resource".equals(configStructureSettings.getValue(spamFilterAction))) {
                String resourceIdString = configStructureSettings.getValue( resourceIdSetting );
                // A missing resource id, or one without a resource group, adds an Invalid message
                // bound to the resource setting.
                if (resourceIdString == null
                        || HDUsersAndGroups.getResourceGroupUUID(Integer.valueOf(resourceIdString)) == null
                ) {
                    messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, ChatGPTServerPlugin.MSG.getMsg("GPTSpam.needVal"), resourceIdSetting));
                }
            }
            else if ("chatgpt.spamfilterprompt.priority".equals(configStructureSettings.getValue(spamFilterAction))) {
                String priorityIdString = configStructureSettings.getValue( priorityIdSetting );
                // A missing id, an unknown priority, or a priority marked deleted all count as
                // invalid.
                PriorityVO priority = priorityIdString == null ? null : PriorityManager.getInstance().get(Integer.valueOf(priorityIdString));
                if (priority == null || priority.isDeleted()) {
                    messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, ChatGPTServerPlugin.MSG.getMsg("GPTSpam.needVal"), priorityIdSetting));
                }
            }
        }
    }

    @Override
    public void addConditionsTo(@Nonnull List<ConfigConditionAction> configConditionActions, @Nonnull String category, boolean advancedData, @Nonnull ConfigStructureSettings configStructureSettings) {
        ConditionGenerator generator = new ConditionGenerator();
        if ("cowork.gpt".equals( category )) {

            ConfigCondition activeCondition = generator.createCondition()
                    .property(spamFilterActive)
                    .equals()
                    .value("true");

            // The prompt and the action select are enabled only while the active flag equals
            // "true".
            configConditionActions.add(generator.enableActionFor(activeCondition, spamFilterPrompt));
            configConditionActions.add(generator.enableActionFor(activeCondition, spamFilterAction));

            ConfigCondition resourceCondition = generator.createCondition()
                    .property(spamFilterAction)
                    .equals()
                    .value("chatgpt.spamfilterprompt.resource");
            // The resource select is visible only when both conditions hold. For example, active
            // with the priority action hides this select and shows the priority select.
            configConditionActions.add(generator.visibleActionFor(
                    generator
                        .createCondition()
                        .and(activeCondition, resourceCondition),
                    resourceIdSetting));

            ConfigCondition priorityCondition = generator.createCondition()
                    .property(spamFilterAction)
                    .equals()
                    .value("chatgpt.spamfilterprompt.priority");
            // Same pattern as above: the priority select is visible only when the filter is active
            // and the priority action is chosen.
            configConditionActions.add(generator.visibleActionFor(
                    generator
                            .createCondition()
                            .and(activeCondition, priorityCondition),
                    priorityIdSetting));
        }
    }
}
