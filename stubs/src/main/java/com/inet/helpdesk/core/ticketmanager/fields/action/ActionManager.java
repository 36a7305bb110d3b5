package com.inet.helpdesk.core.ticketmanager.fields.action;

import java.util.Map;

/** Stand-in for the host server (not part of the plug-ins): the ticket actions (1 edit, 5 forward to a resource). */
public class ActionManager {

    private static final ActionManager INSTANCE = new ActionManager();

    private final Map<Integer, ActionVO> actions = Map.of( 1, new ActionVO( 1, "Edit" ), 5, new ActionVO( 5, "Forward" ) );

    public static ActionManager getInstance() {
        return INSTANCE;
    }

    public ActionVO get( int id ) {
        return actions.get( id );
    }
}
