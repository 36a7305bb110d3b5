package com.inet.config.structure.provider;

import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;

/** Stand-in for the host server (not part of the plug-ins): builds conditions of a settings page in the form prop(a).visibleIf(prop(b).equalTo(v)). */
public class ConditionGenerator2 {

    public static Property prop( String key ) {
        return new Property( key );
    }

    /** A property that a condition tests or an action changes. */
    public record Property( String key ) {

        public ConfigCondition equalTo( String value ) {
            return new ConfigCondition( ConfigCondition.Operation.Equals, key, value );
        }

        public ConfigConditionAction visibleIf( ConfigCondition condition ) {
            return new ConfigConditionAction( ConfigConditionAction.Action.Show, key, condition );
        }
    }
}
