package com.inet.helpdesk.core.ticketmanager.fields.itil;

import java.util.List;

/** Stand-in for the host server (not part of the plug-ins): the ITIL types. */
public class ItilManager {

    private static final ItilManager INSTANCE = new ItilManager();

    private final List<ItilVO> all = List.of( new ItilVO( 1, "Incident", "Something does not work" ), new ItilVO( 2, "Service Request", "A wish for a service" ) );

    public static ItilManager getInstance() {
        return INSTANCE;
    }

    public ItilVO get( int id ) {
        return all.stream().filter( itil -> itil.id() == id ).findFirst().orElse( null );
    }

    /** Host part: all ITIL types. */
    public List<ItilVO> getAll() {
        return all;
    }
}
