package com.inet.helpdesk.core.ticketmanager.ui.model;

import java.util.Map;

import com.inet.field.SelectOption;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketField;
import com.inet.id.GUID;
import com.inet.lib.json.Json;

/**
 * Stand-in for the host server (not part of the plug-ins): how a ticket field is shown and edited. The edit definition takes
 * the value as the web client sends it (a select option as JSON) and puts it into the ticket data in the field's type.
 */
public class TicketFieldDefinition {

    private final TicketField<?> field;

    private final int priority;

    public TicketFieldDefinition( TicketField<?> field, int priority ) {
        this.field = field;
        this.priority = priority;
    }

    public String getKey() {
        return field.getKey();
    }

    public int getPriority() {
        return priority;
    }

    public TicketFieldEditDefinition getEditDefinition() {
        return this::updateTicketData;
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private void updateTicketData( MutableTicketData data, Map<String, String> valuesFromClient ) {
        String json = valuesFromClient.get( field.getKey() );
        if( json == null ) {
            return;
        }
        SelectOption option = new Json().fromJson( json, SelectOption.class );
        String value = option.getValue();
        data.put( (TicketField)field, field.getType() == GUID.class ? GUID.valueOf( value ) : Integer.valueOf( value ) );
    }
}
