package com.inet.taskplanner.server.api.trigger;

import java.net.URL;
import java.util.List;

import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.field.Field;

/** Stand-in for the host server (not part of the plug-ins): what the task planner shows of a trigger, with the values the trigger hands to the task. */
public class TriggerInfo extends AbstractInfo {

    private final List<String> providedValues;

    public TriggerInfo( String extensionName, String displayName, String description, URL icon, String category, List<Field> fields,
                        List<String> providedValues ) {
        super( extensionName, displayName, description, icon, category, fields );
        this.providedValues = providedValues;
    }

    /** A trigger that hands no named values to the task. */
    public TriggerInfo( String extensionName, String displayName, String description, URL icon, String category, List<Field> fields ) {
        this( extensionName, displayName, description, icon, category, fields, List.of() );
    }

    public List<String> getProvidedValues() {
        return providedValues;
    }
}
