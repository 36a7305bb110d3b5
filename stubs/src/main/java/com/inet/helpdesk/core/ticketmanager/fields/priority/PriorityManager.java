package com.inet.helpdesk.core.ticketmanager.fields.priority;

import java.util.List;

/** Stand-in for the host server (not part of the plug-ins): the priorities; 4 is deleted. */
public class PriorityManager {

    private static final PriorityManager INSTANCE = new PriorityManager();

    private final List<PriorityVO> all = List.of( new PriorityVO( 1, "High", false ), new PriorityVO( 2, "Normal", false ), new PriorityVO( 3, "Low", false ),
                                                  new PriorityVO( 4, "Old", true ) );

    public static PriorityManager getInstance() {
        return INSTANCE;
    }

    public PriorityVO get( int id ) {
        return all.stream().filter( priority -> priority.id() == id ).findFirst().orElse( null );
    }

    /** Host part: all priorities. */
    public List<PriorityVO> getAll() {
        return all;
    }
}
