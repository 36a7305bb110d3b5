/*
 * Adds the bot's page to the admin settings under the AI category group, with three property
 * groups: an activation switch, an editable list of slash commands with a creation dialog, and one
 * on/off switch per registered AI tool. Tool switches are shown under ids ending in
 * ".coworkenabled" but are saved together as one JSON map keyed by tool class name, a dot and tool
 * name, where a missing entry counts as enabled. CoWorkBotRequests filters its tools with that
 * same key format. Slash commands are stored as one JSON string, normalized on save and validated
 * both per dialog entry and as a whole list.
 */
package com.inet.plugin.ai.server.coworkbot;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.structure.AIConfigKeys;

import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * config for AI CoWorkBot in Admin Settings
 */
public class CoWorkBotStructureProvider extends AbstractStructureProvider {

    /**
     * Whether the CoWorkBot is active
     */
    @Nonnull
    public static final ConfigKey coworkBotActiveKey =
            new ConfigKey("cowork.ai.bot.active", "true", Boolean.class);

    /**
     * Per-tool enabled flags for the CoWorkBot (JSON Map[String -> Boolean]).
     */
    @Nonnull
    public static final ConfigKey toolsEnabledKey =
            new ConfigKey("ai.tools.coworkbot", "{}", Map.class);

    /**
     * List of custom {@link com.inet.plugin.ai.server.coworkbot.SlashCommands} shortcut slash commands (JSON String).
     */
    @Nonnull
    public static final ConfigKey slashCommandsKey =
            new ConfigKey("cowork.ai.slashcommands", "[]", String.class);

    /**
     * Constructor.
     */
    public CoWorkBotStructureProvider() {
        super("com.inet.plugin.ai.structure.i18n.ConfigStructure");
    }

    @Override
    public void addGroupsTo(@Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        // The group key "categorygroup.ai" must match the string tested in addCategoriesTo, or the
        // bot category never appears.
        groups.add(new ConfigGroup(103, "categorygroup.ai", translate(settings, "categorygroup.ai"), null));
    }

    @Override
    public void addCategoriesTo(@Nonnull Set<ConfigCategory> categories, @Nonnull String group, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        if ("categorygroup.ai".equals(group)) {
            // "category.ai.coworkbot" is repeated in getCategoryIcon, addPropertyGroupsTo,
            // validate and addConditionsTo, so renaming it means changing every one of those
            // checks.
            categories.add(new ConfigCategory(300, "category.ai.coworkbot", translate(settings, "category.ai.coworkbot"), "ai-integration.cowork-inetbot"));
        }
    }

    @Override
    public @Nullable URL getCategoryIcon(@Nonnull String category) {
        if ("category.ai.coworkbot".equals(category)) {
            // Class.getResource resolves the name relative to this class's package and yields null
            // if the icon file is absent.
            return this.getClass().getResource("ai_coworkchatbot_48.svg");
        }
        return null;
    }

    @Override
    public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> groups, @Nonnull String category, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        if ("category.ai.coworkbot".equals(category)) {
            // These three group keys are the ones addPropertiesTo branches on; the first title
            // comes from the plugin's messages rather than from translate.
            groups.add(new ConfigPropertyGroup(100, "group.ai.coworkbot", AIServerPlugin.MSG.getMsg("bot.group.title")));
            groups.add(new ConfigPropertyGroup(150, "group.ai.coworkbot.slashcommands", translate(settings, "group.ai.coworkbot.slashcommands")));
            groups.add(new ConfigPropertyGroup(200, "group.ai.coworkbot.tools", translate(settings, "group.ai.coworkbot.tools")));
        }
    }

    @Override
    public void addPropertiesTo(@Nonnull Set<ConfigProperty> properties, @Nonnull String group, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        if ("group.ai.coworkbot".equals(group)) {
            // The "GPTSpam.left" label id matches no branch in save, so it falls through to
            // SaveState.NONE and is never stored.
            properties.add(new ConfigProperty(0, "GPTSpam.left", "KeyLabel", AIServerPlugin.MSG.getMsg("GPTSpam.left"), AIServerPlugin.MSG.getMsg("bot.label"), null, null));
            // Shows the stored activation value; with nothing saved, the key's default "true"
            // applies.
            properties.add(new BooleanConfigProperty(1, coworkBotActiveKey.getKey(), "Boolean", AIServerPlugin.MSG.getMsg("bot.activate"), null, null, settings.getValue(coworkBotActiveKey)));
        } else if ("group.ai.coworkbot.slashcommands".equals(group)) {
            properties.add(new ConfigProperty(0, "cowork.slashcommands.description", "Label", translate(settings, "cowork.slashcommands.description"), null, null, null));
            properties.add(buildSlashCommandProperty(settings));
        } else if ("group.ai.coworkbot.tools".equals(group)) {
            // The running index orders the properties, so the two labels come first and each
            // tool's switch is directly followed by its description label.
            int index = 0;
            properties.add(new ConfigProperty(index++, "cowork.tools.description", "Label", translate(settings, "cowork.tools.description"), null, null, null));
            // Both description labels are always added; addConditionsTo decides which of the two
            // is visible.
            properties.add(new ConfigProperty(index++, "notools.description", "Label", translate(settings, "notools.description"), null, null, null));
            Json json = new Json();
            Map<String, Boolean> enabledMap;
            try {
                // Any parse failure falls back to an empty map, which makes every tool show as
                // enabled rather than breaking the page.
                enabledMap = json.fromJson(settings.getValue(toolsEnabledKey), new JsonParameterizedType(Map.class, String.class, Boolean.class), new HashMap<>());
            } catch (Exception e) {
                enabledMap = new HashMap<>();
            }
            List<AITool> tools = new ArrayList<>(DynamicExtensionManager.getInstance().get(AITool.class));
            Locale locale = settings.getLocale();
            // A locale-aware Collator orders tools by display name the way the admin's language
            // sorts text, unlike plain String comparison.
            Collator col = Collator.getInstance(locale);
            Comparator<AITool> comp = new Comparator<AITool>() {
                @Override
                public int compare(AITool o1, AITool o2) {
                    int d = col.compare(o1.getDisplayName(locale), o2.getDisplayName(locale));
                    // Ties on display name are broken by the internal tool name, so two tools both
                    // shown as "Search" still get a stable order between page loads.
                    return d != 0 ? d : o1.getName().compareTo(o2.getName());
                }
            };
            tools.sort(comp);
            for (AITool tool : tools) {
                // A tool class a.b.WebTool with name "search" gets the id
                // "a.b.WebTool.search.coworkenabled"; save strips the suffix to recover the map
                // key.
                String key = tool.getClass().getName() + '.' + tool.getName() + ".coworkenabled";
                // The map is looked up without the ".coworkenabled" suffix, and the default TRUE
                // means a newly installed tool starts enabled until an admin turns it off.
                Boolean enabled = enabledMap.getOrDefault(tool.getClass().getName() + '.' + tool.getName(), Boolean.TRUE);
                String toolDescr = tool.getDisplayDescription(locale);
                properties.add(new BooleanConfigProperty(index++, key, "Boolean", tool.getDisplayName(locale), null, toolDescr, enabled));
                properties.add(new ConfigProperty(index++, key + ".description", "Label", toolDescr, null, null, null));
            }
        }
    }

    /**
     * Build the ItemList property for the bot's {@link com.inet.plugin.ai.server.coworkbot.SlashCommands} and
     * the shortcut creation row-action with its dialog.
     *
     * @param settings the config settings
     * @return the item list property
     */
    private @Nonnull ItemListConfigProperty buildSlashCommandProperty(@Nonnull ConfigStructureSettings settings) {
        // Loads the stored list so the item list shows existing commands; each item is a map of
        // the dialog's property ids to values.
        ArrayList<HashMap<String, String>> items = SlashCommands.parseCommands(settings.getValue(slashCommandsKey.getKey()));

        // Mark all loaded items as existing commands and not new
        for (HashMap<String, String> item : items) {
            // Loaded entries are flagged as not new so validateSlashCommand skips the duplicate
            // check when one of them is edited, which would otherwise match itself.
            item.put("slashcommand.newlyCreated", "false");
        }
        // Define the group(s) for the slash command action dialog
        List<ConfigPropertyGroup> groups = new ArrayList<ConfigPropertyGroup>();
        groups.add(new ConfigPropertyGroup(0, "action.ai.coworkbot.slashcommand"));
        // Define the properties for the dialog
        List<ConfigProperty> properties = new ArrayList<ConfigProperty>();
        // The hidden flag defaults to "true" for entries made through the dialog, which is what
        // turns on the uniqueness check in validateSlashCommand.
        addTo(properties, "slashcommand.newlyCreated", "Hidden", "true", settings);
        addTo(properties, "slashcommand.commandName", "SimpleText", "", settings);
        // Add the AI provider selection property
        List<LocalizedKey> providerOptions = loadProviderOptions(settings);
        // The first configured provider becomes the default; with no providers the default is an
        // empty string, which validation rejects as a missing provider.
        String defaultProvider = providerOptions.isEmpty() ? "" : (String) providerOptions.get(0).getKey();
        properties.add(new SelectConfigProperty(200, "slashcommand.aiProvider", "SimpleText",
                translate(settings, "slashcommand.aiProvider"), defaultProvider, null, providerOptions));
        addTo(properties, "slashcommand.systemPrompt", "MultiLineText", "", settings);
        // Map all properties to their groups
        Map<String, List<ConfigProperty>> propGroups = new HashMap<String, List<ConfigProperty>>();
        propGroups.put("action.ai.coworkbot.slashcommand", properties);

        // Define the action (creation of the row nearby the item list)
        ConfigAction action = new ConfigAction("action.ai.coworkbot.slashcommand", translate(settings, "cowork.slashcommands.add"));
        ConfigCategory target = new ConfigCategory(0, "action.ai.coworkbot.slashcommand", translate(settings, "cowork.slashcommands.dialog.title"), "ai-integration.cowork-inetbot");
        // ConfigCondition.TRUE keeps the add action available at all times; no condition actions
        // are attached to the dialog.
        ConfigRowAction rowAction = new ConfigRowAction(action, ConfigCondition.TRUE, target, groups, propGroups, new ArrayList<ConfigConditionAction>());
        // Lets an admin add several commands through the dialog without closing it after each one.
        rowAction.setAddMultipleEntriesAllowed(true);
        ItemListConfigProperty itemListConfigProperty = new ItemListConfigProperty(100, slashCommandsKey.getKey(),
                "ItemListAISlashCommand", items, translate(settings, "cowork.slashcommands.add"), new ConfigRowAction[] { rowAction });
        // Admins can reorder rows by hand, so the saved list keeps the order they arrange.
        itemListConfigProperty.setManuallySortable(true);
        return itemListConfigProperty;
    }

    /**
     * Get the available AI provider display names (deployment names) for the selection select tag.
     *
     * @param settings the config settings
     * @return the list of provider display names
     */
    private @Nonnull List<LocalizedKey> loadProviderOptions(@Nonnull ConfigStructureSettings settings) {
        List<LocalizedKey> options = new ArrayList<LocalizedKey>();
        ArrayList<HashMap<String, String>> deployments;
        try {
            String deploymentsJson = settings.getValue(AIConfigKeys.PROVIDERS_KEY);
            // Provider deployments are read as a JSON array of string maps; unparsable JSON leaves
            // the list empty, so the select offers no options.
            deployments = new Json().fromJson(deploymentsJson, new JsonParameterizedType(ArrayList.class, HashMap.class), new HashMap<Object, Object>());
        } catch (Exception e) {
            deployments = new ArrayList<>();
        }

        for (HashMap<String, String> singleDg : deployments) {
            // Null array elements are skipped instead of failing the whole list.
            if (singleDg == null) {
                continue;
            }
            String displayname = singleDg.getOrDefault("displayname", "").trim();
            // Deployments without a non-blank display name are left out; the trimmed name serves
            // as both option key and label, so commands refer to a provider by its display name.
            if (!displayname.isBlank()) {
                options.add(new LocalizedKey(displayname, displayname));
            }
        }
        return options;
    }

    @Override
    public void validate(@Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> validateResult, @Nonnull ArrayList<ConfigConditionAction> appliedConditionActions,
                         @Nonnull ConfigStructureSettings settings) {

        // The dialog is validated under the action id as its category; the early return keeps the
        // list-wide check from also running on a single dialog entry.
        if ("action.ai.coworkbot.slashcommand".equals(category)) {
            // Validate the values of the slash command action dialog
            validateSlashCommand(validateResult, settings);
            return;
        }

        // A null category means a full validation, so the list check runs both for null and for
        // the bot's own category, and for no other category.
        if ((category != null) && !"category.ai.coworkbot".equals(category)) {
            return;
        }

        // Validate the slash commands item list properties
        validateSlashCommands(validateResult, settings);
    }

    @Override
    public void addConditionsTo(@Nonnull List<ConfigConditionAction> configConditionActions, @Nonnull String category, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        ConditionGenerator conditionGenerator = new ConditionGenerator();
        if (category.equals("category.ai.coworkbot")) {
            List<AITool> extensions = DynamicExtensionManager.getInstance().get(AITool.class);
            ConfigCondition false_ = conditionGenerator.alwaysFalse();
            ConfigCondition true_ = conditionGenerator.alwaysTrue();
            // With no AI tool extensions, only the "notools" label is shown; otherwise only the
            // normal tools description is visible.
            if (extensions.size() == 0) {
                configConditionActions.add(conditionGenerator.visibleActionFor(false_, "cowork.tools.description"));
                configConditionActions.add(conditionGenerator.visibleActionFor(true_, "notools.description"));
            } else {
                configConditionActions.add(conditionGenerator.visibleActionFor(true_, "cowork.tools.description"));
                configConditionActions.add(conditionGenerator.visibleActionFor(false_, "notools.description"));
            }
        }
    }

    @Override
    public ConfigStructure.SaveState save(String id, String value, @Nonnull ConfigStructureSettings settings) {
        // Each matched branch returns at once, so the ids are checked in this order and at most
        // one branch saves.
        if (coworkBotActiveKey.getKey().equals(id)) {
            settings.save(coworkBotActiveKey, value);
            return ConfigStructure.SaveState.SAVE;
        } if (slashCommandsKey.getKey().equals(id)) {
            // Save the slash commands as JSON Array string (normalize value)
            settings.save(slashCommandsKey, SlashCommands.serializeCommands(value));
            // The submitted list is normalized through SlashCommands before storing, so the stored
            // value stays a JSON array string.
            return ConfigStructure.SaveState.SAVE;
        } else if (id.endsWith(".coworkenabled")) {
            // "a.b.WebTool.search.coworkenabled" becomes "a.b.WebTool.search", the same key
            // addPropertiesTo looks up.
            String classNameWithToolName = id.substring(0, id.length() - ".coworkenabled".length());
            Json json = new Json();
            Map<String, Boolean> enabledMap;
            try {
                // The full map is re-read before each switch is saved so the flags of other tools
                // are kept; only the toggled entry is replaced.
                enabledMap = json.fromJson(settings.getValue(toolsEnabledKey), new JsonParameterizedType(Map.class, String.class, Boolean.class), new HashMap<>());
            } catch (Exception e) {
                enabledMap = new HashMap<>();
            }
            // Boolean.valueOf yields true only for "true" in any letter case; any other value,
            // null included, stores false.
            enabledMap.put(classNameWithToolName, Boolean.valueOf(value));
            settings.save(toolsEnabledKey, json.toJson(enabledMap));
            return ConfigStructure.SaveState.SAVE;
        } else {
            // Ids not handled here, such as the label properties, report that nothing was saved.
            return ConfigStructure.SaveState.NONE;
        }
    }

    /**
     * Validate the currently edited {@link com.inet.plugin.ai.server.coworkbot.SlashCommands} in the action dialog.
     * (Action: "action.ai.coworkbot.slashcommand")
     *
     * @param validateResult the validation result list to add messages to
     * @param settings the config settings
     */
    private void validateSlashCommand(@Nonnull ArrayList<ConfigValidationMsg> validateResult, @Nonnull ConfigStructureSettings settings) {
        String commandName = settings.getValue("slashcommand.commandName");
        // The normalized key drives the blank, reserved and duplicate checks, while the name's
        // validity is tested on normalizeCommand's result.
        String key = SlashCommands.normalizeCommandKey(commandName);
        // The checks run in a fixed order and stop at the first failure, so the dialog shows at
        // most one message, attached to the offending field.
        if (key.isBlank()) {
            validateResult.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "cowork.slashcommands.name.required"), "slashcommand.commandName"));
            return;
        }
        if (!SlashCommands.isValidName(SlashCommands.normalizeCommand(commandName))) {
            validateResult.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "cowork.slashcommands.name.invalid"), "slashcommand.commandName"));
            return;
        }
        // Names that SlashCommands reports as AI commands are reserved and cannot be reused for a
        // custom shortcut.
        if (SlashCommands.isAiCommand(key)) {
            validateResult.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "cowork.slashcommands.name.reserved"), "slashcommand.commandName"));
            return;
        }
        String provider = settings.getValue("slashcommand.aiProvider");
        // A missing or blank provider, including the empty default when no providers exist, is
        // rejected here.
        if (provider == null || provider.isBlank()) {
            validateResult.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "cowork.slashcommands.provider.required"), "slashcommand.aiProvider"));
            return;
        }
        // Check uniqueness only when adding a brand new command (avoids false positives when editing an existing one)
        if ("true".equals(settings.getValue("slashcommand.newlyCreated"))) {
            // New names are compared against the stored list, not against changes still pending in
            // the same editing session.
            ArrayList<HashMap<String, String>> existing = SlashCommands.parseCommands(settings.getValue(slashCommandsKey.getKey()));
            boolean duplicate = existing.stream().anyMatch(entry -> {
                // Both sides are normalized, so two names that normalizeCommandKey maps to the
                // same key count as duplicates.
                String existingKey = SlashCommands.normalizeCommandKey(entry.get("slashcommand.commandName"));
                return key.equals(existingKey);
            });
            if (duplicate) {
                validateResult.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "cowork.slashcommands.name.unique"), "slashcommand.commandName"));
            }
        }
    }

    /**
     * Validate the whole list of {@link com.inet.plugin.ai.server.coworkbot.SlashCommands} on save.
     * (Category: "category.ai.coworkbot")
     *
     * @param validateResult the validation result list to add messages to
     * @param settings the config settings
     */
    private void validateSlashCommands(@Nonnull ArrayList<ConfigValidationMsg> validateResult, @Nonnull ConfigStructureSettings settings) {
        // A pending change takes priority; when nothing is changed, or the change is blank, the
        // stored list is validated instead.
        String value = settings.getChangedValue(slashCommandsKey.getKey());
        if (value == null || value.isBlank()) {
            value = settings.getValue(slashCommandsKey.getKey());
        }
        ArrayList<HashMap<String, String>> commands = SlashCommands.parseCommands(value);
        // Holds the normalized keys seen so far; Set.add returns false on a repeat, which marks
        // the second occurrence as a duplicate.
        Set<String> seen = new HashSet<String>();
        // The first invalid entry ends the loop, so one pass reports a single problem, attached to
        // the list property rather than to a field.
        for (HashMap<String, String> mapEntry : commands) {
            String commandName = mapEntry.get("slashcommand.commandName");
            String key = SlashCommands.normalizeCommandKey(commandName);
            if (key.isBlank()) {
                validateResult.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "cowork.slashcommands.name.required"), slashCommandsKey));
                return;
            }
            if (!SlashCommands.isValidName(SlashCommands.normalizeCommand(commandName))) {
                validateResult.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "cowork.slashcommands.name.invalid"), slashCommandsKey));
                return;
            }
            if (SlashCommands.isAiCommand(key)) {
                validateResult.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "cowork.slashcommands.name.reserved"), slashCommandsKey));
                return;
            }
            if (!seen.add(key)) {
                validateResult.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "cowork.slashcommands.name.unique"), slashCommandsKey));
                return;
            }
            String provider = mapEntry.get("slashcommand.aiProvider");
            if (provider == null || provider.isBlank()) {
                validateResult.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "cowork.slashcommands.provider.required"), slashCommandsKey));
                return;
            }
        }
    }
}
