package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepField;

/**
 * Stand-in for the host server (not part of the plug-ins): while open, the steps the current thread adds to tickets carry
 * the given value as well.
 */
public class WithAdditionalReaStepData implements AutoCloseable {

    private static final ThreadLocal<MutableReaStepData> CURRENT = new ThreadLocal<>();

    private final MutableReaStepData previous = CURRENT.get();

    private <T> WithAdditionalReaStepData( ReaStepField<T> field, T value ) {
        MutableReaStepData data = new MutableReaStepData();
        if( previous != null ) {
            data.getValues().putAll( previous.getValues() );
        }
        data.put( field, value );
        CURRENT.set( data );
    }

    public static <T> WithAdditionalReaStepData create( ReaStepField<T> field, T value ) {
        return new WithAdditionalReaStepData( field, value );
    }

    /** Host part: the values to add to a new step of the current thread, or null. */
    public static MutableReaStepData current() {
        return CURRENT.get();
    }

    @Override
    public void close() {
        CURRENT.set( previous );
    }
}
