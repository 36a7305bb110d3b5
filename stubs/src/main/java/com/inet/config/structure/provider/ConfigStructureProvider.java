/*
 * Every method has an empty or null-returning default, so a provider overrides only the page parts
 * it supplies, and save gives NONE unless overridden.
 */
package com.inet.config.structure.provider;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;

/** Stand-in for the host server (not part of the plug-ins): a plug-in's part of the configuration pages. */
public interface ConfigStructureProvider {

    default void addGroupsTo( Set<ConfigGroup> addHere, boolean advanced, ConfigStructureSettings settings ) {
    }

    default void addCategoriesTo( Set<ConfigCategory> addHere, String groupKey, boolean advanced, ConfigStructureSettings settings ) {
    }

    default void addPropertyGroupsTo( Set<ConfigPropertyGroup> addHere, String categoryKey, boolean advanced, ConfigStructureSettings settings ) {
    }

    default void addPropertiesTo( Set<ConfigProperty> addHere, String propertyGroupKey, boolean advanced, ConfigStructureSettings settings ) {
    }

    default void addConditionsTo( List<ConfigConditionAction> addHere, String categoryKey, boolean advanced, ConfigStructureSettings settings ) {
    }

    default URL getCategoryIcon( String categoryKey ) {
        return null;
    }

    default void validate( String categoryKey, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> conditionActions,
                           ConfigStructureSettings settings ) {
    }

    /** @return SAVE when this provider stored the value, NONE when the host is to store it */
    default ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings settings ) {
        return ConfigStructure.SaveState.NONE;
    }

    default void action( String actionKey, ArrayList<ConfigValidationMsg> messages, ConfigStructureSettings settings ) {
    }

    @SuppressWarnings( "rawtypes" )
    default List<LocalizedKey> getSelectValues( String selectorType, String categoryKey, ConfigStructureSettings settings ) {
        return null;
    }
}
