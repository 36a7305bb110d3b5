package com.inet.helpdesk.core.ticketmanager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.plugin.ServerPluginManager;

/**
 * Stand-in for the host server (not part of the plug-ins): the help desk's tickets and their steps, held in memory. Every
 * creation, change and deletion adds a step and is handed as a {@link TicketEvent} to the registered
 * {@link TicketEventListener}s.
 */
public class TicketManager {

    private static final Map<Integer, TicketVO> TICKETS = new ConcurrentHashMap<>();

    private static final Map<Integer, ReaStepVO> STEPS = new ConcurrentHashMap<>();

    private static final Map<Integer, ReaStepTextVO> TEXTS = new ConcurrentHashMap<>();

    private static final AtomicInteger IDS = new AtomicInteger();

    public static TicketManipulator getManipulator() {
        return new TicketManipulator();
    }

    public static TicketReaderForSystem getReaderForSystem() {
        return new TicketReaderForSystem();
    }

    /** Host part: registers what the help desk offers other plug-ins: its ticket fields and its database access. */
    public static void registerHostExtensions( ServerPluginManager spm ) {
        spm.register( ConnectionFactory.class, new ConnectionFactory() );
        spm.register( TicketFieldDefinition.class, new TicketFieldDefinition( Tickets.FIELD_CATEGORY_ID, 10 ) );
        spm.register( TicketFieldDefinition.class, new TicketFieldDefinition( Tickets.FIELD_CLASSIFICATION_ID, 20 ) );
        spm.register( TicketFieldDefinition.class, new TicketFieldDefinition( Tickets.FIELD_ITIL_ID, 30 ) );
        spm.register( TicketFieldDefinition.class, new TicketFieldDefinition( Tickets.FIELD_PRIORITY_ID, 40 ) );
        spm.register( TicketFieldDefinition.class, new TicketFieldDefinition( Tickets.FIELD_RESOURCE_GUID, 50 ) );
    }

    /**
     * Host part: creates a ticket, as the help desk does for an inquiry or an incoming e-mail.
     * @param emailFrom the sender for a ticket made from an e-mail, else null
     * @param text the inquiry, HTML for an e-mail
     * @return the ticket id
     */
    public static int createTicket( String emailFrom, String text ) {
        MutableReaStepData data = new MutableReaStepData();
        data.put( ReaStepVO.FIELD_EMAIL_IN, emailFrom );
        int id = IDS.incrementAndGet();
        TicketVO ticket = new TicketVO( id, addStep( data, ReaStepTextVO.of( text, emailFrom != null ) ), Map.of() );
        TICKETS.put( id, ticket );
        fire( id, null, ticket );
        return id;
    }

    static TicketVO getTicket( int id ) {
        return TICKETS.get( id );
    }

    static ReaStepVO getReaStep( int id ) {
        return STEPS.get( id );
    }

    static ReaStepTextVO getReaStepText( int id ) {
        return TEXTS.get( id );
    }

    /** Changes the values of a ticket and adds a step; null values delete the ticket. */
    static synchronized void change( int id, Map<String, Object> values, MutableReaStepData stepData, ReaStepTextVO text ) {
        TicketVO old = TICKETS.get( id );
        if( old == null ) {
            throw new IllegalArgumentException( "No ticket " + id );
        }
        addStep( stepData, text );
        TicketVO changed = null;
        if( values == null ) {
            TICKETS.remove( id );
        } else {
            Map<String, Object> merged = new HashMap<>( old.getValues() );
            merged.putAll( values );
            changed = new TicketVO( id, old.getInitialReaStepID(), merged );
            TICKETS.put( id, changed );
        }
        fire( id, old, changed );
    }

    private static int addStep( MutableReaStepData data, ReaStepTextVO text ) {
        Map<String, Object> values = new HashMap<>();
        if( WithAdditionalReaStepData.current() != null ) {
            values.putAll( WithAdditionalReaStepData.current().getValues() );
        }
        data.getValues().forEach( ( key, value ) -> {
            if( value != null ) {
                values.put( key, value );
            }
        } );
        int id = IDS.incrementAndGet();
        STEPS.put( id, new ReaStepVO( id, values ) );
        TEXTS.put( id, text );
        return id;
    }

    private static void fire( int id, TicketVO old, TicketVO changed ) {
        TicketEvent event = new TicketEvent( List.of( new ChangedTicketVO( id, old, changed ) ) );
        ServerPluginManager.getInstance().get( TicketEventListener.class ).forEach( listener -> listener.handleEvent( event ) );
    }
}
