package com.inet.helpdesk.core.ticketmanager.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host server (not part of the plug-ins): values of a new step of a ticket. */
public class MutableReaStepData {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public <T> void put( ReaStepField<T> field, T value ) {
        values.put( field.getKey(), value );
    }

    /** Host part: the values by field key. */
    public Map<String, Object> getValues() {
        return values;
    }
}
