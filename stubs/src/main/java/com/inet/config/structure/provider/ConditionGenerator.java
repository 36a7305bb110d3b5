/*
 * Builds condition records and enable or show actions for a settings page: a Condition remembers
 * the property key set by property(), and value() turns it into an Equals condition on that key,
 * while equals() only returns the same builder.
 */
package com.inet.config.structure.provider;

import java.util.List;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;

/** Stand-in for the host server (not part of the plug-ins): builds the conditions of a settings page, such as "enable B while A equals true". */
public class ConditionGenerator {

    public Condition createCondition() {
        return new Condition();
    }

    public ConfigCondition alwaysTrue() {
        return ConfigCondition.TRUE;
    }

    public ConfigCondition alwaysFalse() {
        return new ConfigCondition( ConfigCondition.Operation.False, null, null );
    }

    public ConfigConditionAction enableActionFor( ConfigCondition condition, String target ) {
        return new ConfigConditionAction( ConfigConditionAction.Action.Enable, target, condition );
    }

    public ConfigConditionAction enableActionFor( ConfigCondition condition, ConfigKey target ) {
        return enableActionFor( condition, target.getKey() );
    }

    public ConfigConditionAction visibleActionFor( ConfigCondition condition, String target ) {
        return new ConfigConditionAction( ConfigConditionAction.Action.Show, target, condition );
    }

    public ConfigConditionAction visibleActionFor( ConfigCondition condition, ConfigKey target ) {
        return visibleActionFor( condition, target.getKey() );
    }

    /** A condition under construction. */
    public static class Condition {

        private String key;

        public Condition property( String property ) {
            key = property;
            return this;
        }

        public Condition property( ConfigKey property ) {
            return property( property.getKey() );
        }

        public Condition equals() {
            return this;
        }

        /** @return the condition that the property equals the value */
        public ConfigCondition value( String expected ) {
            return new ConfigCondition( ConfigCondition.Operation.Equals, key, expected );
        }

        public ConfigCondition not( ConfigCondition condition ) {
            return new ConfigCondition( ConfigCondition.Operation.Not, null, null, List.of( condition ) );
        }

        public ConfigCondition and( ConfigCondition... conditions ) {
            return new ConfigCondition( ConfigCondition.Operation.And, null, null, List.of( conditions ) );
        }
    }
}
