package com.inet.helpdesk.plugins.taskplanner.server;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.taskplanner.server.api.DataEntry;

/**
 * Stand-in for the host server (not part of the plug-ins): the value lists of the ticket fields for task forms (value = id,
 * label = name). The categories are 1 "Printer", 2 "Network", 3 "Other", in this order.
 */
public class FilterableFieldListGenerator {

    private static final FilterableFieldListGenerator INSTANCE = new FilterableFieldListGenerator();

    private static final Map<Integer, String> CATEGORIES = new TreeMap<>( Map.of( 1, "Printer", 2, "Network", 3, "Other" ) );

    public static FilterableFieldListGenerator getInstance() {
        return INSTANCE;
    }

    public ArrayList<DataEntry> getCategoryKeys() {
        ArrayList<DataEntry> list = new ArrayList<>();
        CATEGORIES.forEach( ( id, name ) -> list.add( entry( id, name ) ) );
        return list;
    }

    public ArrayList<DataEntry> getItilKeys() {
        ArrayList<DataEntry> list = new ArrayList<>();
        ItilManager.getInstance().getAll().forEach( itil -> list.add( entry( itil.id(), itil.name() ) ) );
        return list;
    }

    public ArrayList<DataEntry> getClassificationKeys() {
        ArrayList<DataEntry> list = new ArrayList<>();
        ClassificationManager.getInstance().getAll().forEach( classification -> list.add( entry( classification.id(), classification.name() ) ) );
        return list;
    }

    public ArrayList<DataEntry> getPriorityKeys() {
        ArrayList<DataEntry> list = new ArrayList<>();
        PriorityManager.getInstance().getAll().stream().filter( priority -> !priority.isDeleted() ).forEach( priority -> list.add( entry( priority.id(), priority.name() ) ) );
        return list;
    }

    /** @param withDeleted whether deleted resources are listed too; the stand-in has none */
    public ArrayList<DataEntry> getResourceKeys( boolean withDeleted ) {
        ArrayList<DataEntry> list = new ArrayList<>();
        HDUsersAndGroups.getResources().forEach( ( id, name ) -> list.add( entry( id, name ) ) );
        return list;
    }

    /**
     * @param withDeleted whether deleted resources are listed too
     * @param withInactive whether inactive resources are listed too; the stand-in has neither
     */
    public ArrayList<DataEntry> getResourceKeys( boolean withDeleted, boolean withInactive ) {
        return getResourceKeys( withDeleted );
    }

    private static DataEntry entry( int id, String name ) {
        return new DataEntry( String.valueOf( id ), name, "", 0 );
    }
}
