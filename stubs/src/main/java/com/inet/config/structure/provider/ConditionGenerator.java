package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;

/** Stand-in for the host server (not part of the plug-ins): builds the conditions of a settings page, such as "enable B while A equals true". */
public class ConditionGenerator {

    public Condition createCondition() {
        return new Condition();
    }

    public ConfigConditionAction enableActionFor( Condition condition, ConfigKey target ) {
        return new ConfigConditionAction( ConfigConditionAction.Action.Enable, target.getKey(), condition.build() );
    }

    /** A condition on one property */
    public static class Condition {

        private String key;

        private ConfigCondition.Operation operation = ConfigCondition.Operation.Equals;

        private String value;

        public Condition property( ConfigKey property ) {
            key = property.getKey();
            return this;
        }

        public Condition equals() {
            operation = ConfigCondition.Operation.Equals;
            return this;
        }

        public Condition value( String expected ) {
            value = expected;
            return this;
        }

        ConfigCondition build() {
            return new ConfigCondition( operation, key, value );
        }
    }
}
