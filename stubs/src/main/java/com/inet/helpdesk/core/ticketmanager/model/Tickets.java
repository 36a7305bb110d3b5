package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.id.GUID;

/** Stand-in for the host server (not part of the plug-ins): the fields of a ticket. */
public class Tickets {

    public static final TicketField<Integer> FIELD_CATEGORY_ID = new TicketField<>( "categoryid", "Category", Integer.class );

    public static final TicketField<Integer> FIELD_CLASSIFICATION_ID = new TicketField<>( "classificationid", "Classification", Integer.class );

    public static final TicketField<Integer> FIELD_ITIL_ID = new TicketField<>( "itilid", "ITIL", Integer.class );

    public static final TicketField<Integer> FIELD_PRIORITY_ID = new TicketField<>( "priorityid", "Priority", Integer.class );

    /** The resource (support group) the ticket is dispatched to. */
    public static final TicketField<GUID> FIELD_RESOURCE_GUID = new TicketField<>( "resourceid", "Resource", GUID.class );
}
