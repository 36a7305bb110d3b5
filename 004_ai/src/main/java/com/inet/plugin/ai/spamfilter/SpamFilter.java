/*
 * Listens for helpdesk ticket events and asks an AI provider how likely it is that each new email
 * ticket is spam. For each new ticket whose first step came in by email, it turns the HTML body
 * into plain text and builds a prompt from the configured context and that text. It sends the
 * prompt to the configured or first listed provider. The reply arrives later in a callback, which
 * parses a number from 0 to 100. At 60 or more it applies the configured action in a privileged
 * scope: delete the ticket, set a priority, or move it to a resource group. onResponse sees every
 * raw reply or error first.
 */
package com.inet.plugin.ai.spamfilter;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.structure.AIProviderAccessor;
import com.inet.plugin.ai.structure.SpamFilterConfigKeys;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Use a provider's AI service to determine whether incoming emails are spam.
 */
public class SpamFilter implements TicketEventListener
{
    /**
     * Appended directly before "Here is the email"; no separator is added, so context without
     * trailing whitespace or punctuation runs into that phrase.
     */
    private final static ConfigValue<String> spamContext = new ConfigValue<>( SpamFilterConfigKeys.SPAM_CONTEXT );

    /**
     * Names the provider passed to getProviderConfig. If it is null or empty, the first listed
     * provider is used.
     */
    private final static ConfigValue<String> spamProviderKey = new ConfigValue<>( new ConfigKey( "spam.aiprovider" ) );

    /**
     * Read on every event, so turning the filter off takes effect for the next event without any
     * restart.
     */
    private final static ConfigValue<Boolean> spamFilterEnabled = new ConfigValue<>( SpamFilterConfigKeys.SPAM_FILTER_ENABLED );

    /**
     * Compared against the three keys in the switch below. Any other value leaves a detected spam
     * ticket unchanged.
     */
    private final static ConfigValue<String> spamAction = new ConfigValue<>( SpamFilterConfigKeys.SPAM_ACTION );

    /**
     * Number of the resource group used by the "resource" action; it is turned into a GUID when
     * that action runs.
     */
    private final static ConfigValue<Integer> spamResourceGroupId = new ConfigValue<>( SpamFilterConfigKeys.SPAM_RESOURCE_GROUP_ID );

    /**
     * Priority id written to the ticket by the "priority" action.
     */
    private final static ConfigValue<Integer> spamPriorityId = new ConfigValue<>( SpamFilterConfigKeys.SPAM_PRIORITY_ID );

    private final AIProviderAccessor accessor;

    /**
     * @param accessor see {@link AIProviderAccessor}
     */
    public SpamFilter( AIProviderAccessor accessor )
    {
        this.accessor = accessor;
    }

    /**
     * Filter spam if spam filtering is enabled.
     */
    @Override
    public void handleEvent( TicketEvent ticketEvent )
    {
        // Both checks run before any ticket is read, so a disabled filter or an empty provider
        // list costs nothing per event.
        if( !spamFilterEnabled.get() )
        {
            return;
        }

        // Fetched once per event; entry 0 is the default provider for every ticket in this event.
        ArrayList<HashMap<String, String>> providers = accessor.getProviderList();
        if( providers.isEmpty() )
        {
            return;
        }

        List<ChangedTicketVO> changedTickets = ticketEvent.getChangedTickets();
        TicketReaderForSystem reader = TicketManager.getReaderForSystem();
        // Each new email ticket gets its own request, and the requests are not awaited, so replies
        // can arrive in any order.
        changedTickets.forEach( ticket -> {
            // A ticket counts as new only when there is no old state and there is a new state.
            // Updates and deletions are skipped.
            boolean isNewTicket = ticket.getOldTicket() == null && ticket.getNewTicket() != null;
            if( !isNewTicket )
            {
                return;
            }

            int ticketId = ticket.getTicketID();
            // The initial step is the one that holds the incoming email.
            int initialReaStepID = ticket.getNewTicket().getInitialReaStepID();

            ReaStepVO step = reader.getReaStep( initialReaStepID );
            // An empty email-in field means the ticket was not created from an email.
            if( StringFunctions.isEmpty( step.<String> getValue( ReaStepVO.FIELD_EMAIL_IN ) ) )
            {
                return; // Email spam filter only applies to incoming emails
            }

            ReaStepTextVO stepText = reader.getReaStepText( initialReaStepID );
            // The step text is handled as HTML.
            String emailHTMLBody = stepText.getText();
            StringBuilder sb = new StringBuilder(); // Put emailHTMLBody's text into this StringBuilder

            // Convert HTML text to plain text to send to AI provider.
            try
            {
                // Only text between the body start and end tags is collected. Fragments are
                // separated by a space, so "<p>a</p><p>b</p>" becomes "a b". The true
                // argument tells the parser to ignore charset declarations.
                new ParserDelegator().parse( new StringReader( emailHTMLBody ), new HTMLEditorKit.ParserCallback() {
                    // True only between the BODY start tag and its end tag; text outside them is
                    // dropped.
                    private boolean inBody = false;

                    @Override
                    public void handleStartTag( HTML.Tag t, MutableAttributeSet a, int pos )
                    {
                        if( t == HTML.Tag.BODY )
                        {
                            inBody = true;
                        }
                    }

                    @Override
                    public void handleText( char[] data, int pos )
                    {
                        if( inBody )
                        {
                            // A space is added only when the collected text does not already end
                            // in whitespace, so "<p>a </p><p>b</p>" gives "a b" and not "a  b".
                            if( sb.length() > 0 && !Character.isWhitespace( sb.charAt( sb.length() - 1 ) ) ) sb.append( ' ' );
                            sb.append( data );
                        }
                    }

                    @Override
                    public void handleEndTag( HTML.Tag t, int pos )
                    {
                        if( t == HTML.Tag.BODY )
                        {
                            inBody = false;
                        }
                    }
                }, true );
            } catch( IOException ex )
            {
                // On a parse error, the text collected so far is still sent.
                AIServerPlugin.LOGGER.error( ex );
            }

            // A blank result is replaced by a placeholder, so the provider is still asked and
            // answers about an empty email.
            if( sb.toString().isBlank() )
            {
                sb.append( "<empty email>" );
            }

            //@formatter:off
            String emailPlainTextBody = sb.toString();
            // Default provider, replaced below when a specific one is configured.
            HashMap<String, String> providerConfig = providers.get( 0 );
            String specifiedSpamFilterProvider = spamProviderKey.get();
            if( specifiedSpamFilterProvider != null && !specifiedSpamFilterProvider.isEmpty() )
            {
                try
                {
                    // An unknown provider name throws IllegalStateException. Only this ticket is
                    // skipped, with the message logged; the other tickets in the event are still
                    // processed.
                    providerConfig = accessor.getProviderConfig( specifiedSpamFilterProvider );
                } catch ( IllegalStateException ex )
                {
                    AIServerPlugin.LOGGER.error( ex.getMessage() );
                    return;
                }
            }

            // A new communicator is created for each ticket from the chosen configuration.
            Communicator communicator = accessor
                    .getProvider( providerConfig )
                    .createCommunicator( providerConfig );
            
            // The prompt asks for a bare number, puts the configured context before the email, and
            // places the email text last, after a dashed line.
            String query = "\"Give me the percentage of how probable you think this text is from a spam email,"
                            + "from 0% (definitely not spam) to 100% (definitely spam). Respond with ONLY the number."
                            + " Example responses would be '5', '85', or '50'. Note: "
                            + "\n\nI will first provide some background information on our context and what emails "
                            + "we'd expect to see. Emails that seem to be cold-calling sales emails are likely spam, for "
                            + "example. Here's our context (possibly in German): "
                            + spamContext.get() + "Here is the email you are to categorize:\n---------\n" + emailPlainTextBody;
            //@formatter:on

            communicator.runRequest( query, aiResponse -> {
                String responseText;

                // On an error, onResponse gets the text with the "ERROR: " prefix and the ticket
                // is not changed.
                if( aiResponse.getErrorText() != null )
                {
                    responseText = "ERROR: " + aiResponse.getErrorText();
                    onResponse( responseText );
                    AIServerPlugin.LOGGER.error( "spam filter got error: " + aiResponse.getErrorText() );
                    return;
                }

                responseText = aiResponse.getResponseText();

                // Non-numerical responses like "N/A" cannot be evaluated by the spam filter.
                try
                {
                    // onResponse gets the raw reply before trimming and stripping.
                    onResponse( responseText );
                    responseText = responseText.trim();

                    // Allow a trailing %, ! or .
                    if( responseText.endsWith( "%" ) || responseText.endsWith( "!" ) || responseText.endsWith( "." ) )
                    {
                        // Only one trailing character is removed. "85%" parses as 85, but "85%."
                        // throws NumberFormatException and is only logged.
                        responseText = responseText.substring( 0, responseText.length() - 1 );
                    }
                    // For example, " 85% " is trimmed to "85%", stripped to "85" and parsed as 85.
                    // Numbers outside 0 to 100 also parse: 150 counts as spam and -5 does not.
                    Integer spamProbability = Integer.valueOf( responseText ); // May throw NumberFormatException

                    // The threshold includes 60: a reply of 60 is treated as spam and 59 is not.
                    if( spamProbability >= 60 ) // 60% or higher
                    {
                        AIServerPlugin.LOGGER.info( "Email for ticket " + ticketId + " was detected as spam (probability " + spamProbability
                                + "%)" );

                        String spamActionType = spamAction.get(); // Delete or change priority, etc.

                        // The ticket changes below run in a privileged scope that is closed when
                        // the block ends.
                        try( UserAccountScope uts = UserAccountScope.createPrivileged() )
                        {
                            // The ticket is read again at reply time. If it no longer exists, the
                            // IllegalArgumentException is not a NumberFormatException, so it
                            // leaves the callback and nothing is changed.
                            TicketVO ticketData = TicketManager.getReaderForSystem().getTicket( ticketId );
                            if( ticketData == null )
                            {
                                String msg = AIServerPlugin.MSG.getMsg( "spam.TicketNotFound" );
                                throw new IllegalArgumentException( msg );
                            }

                            switch( spamActionType )
                            {
                                case "chatgpt.spamfilterprompt.delete":
                                    // Delete spam ticket.
                                    TicketManager.getManipulator().deleteTicket( ticketId, ReaStepTextVO.of( "SPAM: " + spamProbability
                                            + "% " + AIServerPlugin.MSG.getMsg( "spam.probable" ), false ), ExtensionArguments.create() );
                                    break;
                                case "chatgpt.spamfilterprompt.priority":
                                    // Only the priority field is written; all other ticket data
                                    // stays as it is.
                                    MutableTicketData mtd = new MutableTicketData();
                                    mtd.put( Tickets.FIELD_PRIORITY_ID, spamPriorityId.get() );
                                    TicketManager.getManipulator().updateTicketData( ticketId, mtd );
                                    break;
                                case "chatgpt.spamfilterprompt.resource":
                                    // Assign the ticket to a configurable resource group
                                    GUID resourceGUID = HDUsersAndGroups.getResourceGroupUUID( spamResourceGroupId.get() );
                                    // If the group number has no matching GUID, the ticket is left
                                    // unchanged.
                                    if( resourceGUID != null )
                                    {
                                        // A ticket that is already dispatched is escalated to the
                                        // group with a spam note. Otherwise, the group is
                                        // authorized through an action.
                                        if( ticketData.isDispatched() )
                                        {
                                            TicketManager.getManipulator().escalateTicket( ticketId, resourceGUID, ReaStepTextVO
                                                    .of( "SPAM: " + spamProbability + "% " + AIServerPlugin.MSG.getMsg( "spam.probable" ),
                                                            false ),
                                                    false );
                                        } else
                                        {
                                            // Apply the action with ID 5, authorizing the resource group for the ticket
                                            MutableReaStepData stepData = new MutableReaStepData();
                                            // The processing time of the new step is set to now.
                                            stepData.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of( System.currentTimeMillis() ) );

                                            ExtensionArguments extArgs = ExtensionArguments.create();
                                            extArgs.put( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA,
                                                    ExtensionArguments.ResourceActionExtensionData.forAuthorizationOfTicket( resourceGUID ) );
                                            TicketManager.getManipulator().applyAction( ticketId, stepData, ReaStepTextVO.empty(),
                                                    ActionManager.getInstance().get( 5 ), extArgs );
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                    } else
                    {
                        // Scores below 60 are only logged; the ticket is not touched.
                        AIServerPlugin.LOGGER.info( "Email for ticket " + ticketId + " was detected as NOT spam (probability " + spamProbability
                                + "%)" );
                    }

                } catch( NumberFormatException ex )
                {
                    // Replies such as "N/A" or "85%." end here; they are logged with the trimmed
                    // text and the ticket is left unchanged.
                    AIServerPlugin.LOGGER.info( "Email for ticket " + ticketId
                            + " was not able to be checked by the spam filter (GPT response: " + responseText + ")" );
                }
            } );
        } );
    }

    /**
     * Called on response. Override in subclass if needed.
     * @param text the response text, or the error text prefixed with "ERROR: "
     */
    protected void onResponse( String text )
    {

    }

}
