/*
 * Builds option lists of text ids and names from the help desk's resources and its undeleted
 * priorities.
 */
package com.inet.helpdesk.config;

import java.util.ArrayList;
import java.util.List;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;

/** Stand-in for the host server (not part of the plug-ins): the option lists of help desk settings (id and name). */
public class LocalizedKeyListFactory {

    @SuppressWarnings( "rawtypes" )
    public static List<LocalizedKey> getResources() {
        List<LocalizedKey> list = new ArrayList<>();
        HDUsersAndGroups.getResources().forEach( ( id, name ) -> list.add( new LocalizedKey<>( String.valueOf( id ), name ) ) );
        return list;
    }

    @SuppressWarnings( "rawtypes" )
    public static List<LocalizedKey> getPriorities( ConnectionFactory connectionFactory ) {
        List<LocalizedKey> list = new ArrayList<>();
        PriorityManager.getInstance().getAll().stream().filter( priority -> !priority.isDeleted() )
                       .forEach( priority -> list.add( new LocalizedKey<>( String.valueOf( priority.id() ), priority.name() ) ) );
        return list;
    }
}
