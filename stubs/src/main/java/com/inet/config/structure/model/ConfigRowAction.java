package com.inet.config.structure.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the host server (not part of the plug-ins): an action on the rows of a list property that opens a dialog (a
 * category of its own with property groups and their properties) while a condition holds.
 */
public class ConfigRowAction {

    private final ConfigAction action;

    private final ConfigCondition condition;

    private final ConfigCategory dialog;

    private final ArrayList<ConfigPropertyGroup> groups;

    private final HashMap<String, ArrayList<ConfigProperty>> properties;

    private final ArrayList<ConfigConditionAction> conditionActions;

    private boolean addMultipleEntriesAllowed;

    public ConfigRowAction( ConfigAction action, ConfigCondition condition, ConfigCategory dialog, ArrayList<ConfigPropertyGroup> groups,
                            HashMap<String, ArrayList<ConfigProperty>> properties, ArrayList<ConfigConditionAction> conditionActions ) {
        this.action = action;
        this.condition = condition;
        this.dialog = dialog;
        this.groups = groups;
        this.properties = properties;
        this.conditionActions = conditionActions;
    }

    public void setAddMultipleEntriesAllowed( boolean allowed ) {
        this.addMultipleEntriesAllowed = allowed;
    }
}
