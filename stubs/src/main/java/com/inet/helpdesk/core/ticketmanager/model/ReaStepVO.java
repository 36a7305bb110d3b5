package com.inet.helpdesk.core.ticketmanager.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.id.GUID;

/** Stand-in for the host server (not part of the plug-ins): a step of a ticket (the first one holds the inquiry). */
public class ReaStepVO {

    /** The sender of the e-mail the step was made from; empty for other steps. */
    public static final ReaStepField<String> FIELD_EMAIL_IN = new ReaStepField<>( "emailin" );

    public static final ReaStepField<GUID> FIELD_TASKPLANNER_TASKID = new ReaStepField<>( "taskplannertaskid" );

    public static final ReaStepField<ProcessingTime> FIELD_PROCESSING_TIME = new ReaStepField<>( "processingtime" );

    /** Host part: the action the step applied. */
    public static final ReaStepField<Integer> FIELD_ACTION_ID = new ReaStepField<>( "actionid" );

    private final int id;

    private final Map<String, Object> values;

    public ReaStepVO( int id, Map<String, Object> values ) {
        this.id = id;
        this.values = Collections.unmodifiableMap( new HashMap<>( values ) );
    }

    public int getID() {
        return id;
    }

    @SuppressWarnings( "unchecked" )
    public <T> T getValue( ReaStepField<T> field ) {
        return (T)values.get( field.getKey() );
    }
}
