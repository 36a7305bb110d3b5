package com.inet.config.structure.model;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host server (not part of the plug-ins): a kind of row that can be added to an item list property, with the
 * property groups of its form, the initial values of the groups and the conditions within the form.
 */
public class ConfigRowAction {

    private final ConfigAction action;

    private final ConfigCondition condition;

    private final ConfigCategory category;

    private final List<ConfigPropertyGroup> groups;

    private final Map<String, ?> values;

    private final List<ConfigConditionAction> localActions;

    private boolean addMultipleEntriesAllowed;

    public ConfigRowAction( ConfigAction action, ConfigCondition condition, ConfigCategory category, List<ConfigPropertyGroup> groups, Map<String, ?> values,
                            List<ConfigConditionAction> localActions ) {
        this.action = action;
        this.condition = condition;
        this.category = category;
        this.groups = groups;
        this.values = values;
        this.localActions = localActions;
    }

    public void setAddMultipleEntriesAllowed( boolean allowed ) {
        addMultipleEntriesAllowed = allowed;
    }

    public Map<String, ?> getValues() {
        return values;
    }
}
