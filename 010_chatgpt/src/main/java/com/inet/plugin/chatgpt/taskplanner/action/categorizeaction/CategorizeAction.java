/*
 * Asks the completion client to place a helpdesk ticket's text into one of a given set of values,
 * then writes the chosen value to the ticket. The constructor turns the factory's filter-type key
 * into a ticket field key. handle joins the value labels and their extra texts into a semicolon
 * list and wraps it with buildPrompt. It then blocks on a shared lock until the asynchronous reply
 * callback stores the answer. The answer is matched back to a value and applied either through the
 * field's edit definition or, for a dispatched ticket's resource, by escalation. The value list
 * and the extra list are parallel and are read by the same index.
 */
package com.inet.plugin.chatgpt.taskplanner.action.categorizeaction;

import com.inet.field.SelectOption;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.chatgpt.ChatGPTServerPlugin;
import com.inet.plugin.chatgpt.communicator.CompletionClient;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

/**
 * Get a categorization from ChatGPT and apply it to a ticket
 */
public class CategorizeAction extends ResultAction
{

  /**
   * Number of the ticket to change, parsed from the job settings by the factory.
   */
  private final int ticketId;
  /**
   * Ticket field key after the constructor's translation; it selects the resource branch and the
   * matching field definition.
   */
  private final String fieldKey;
  private final String textToCategorize;
  private final GUID taskId;
  private CompletionClient communicator;
  /**
   * Monitor shared by handle and the reply callback; handle waits on it and the callback notifies
   * it.
   */
  private Object lock = new Object();
  private String tips;
  private ArrayList<DataEntry> entries;
  /**
   * Extra text for the entry at the same index in entries; handle reads it by entry index, so it
   * must be at least as long as entries.
   */
  private ArrayList<String> entryExtras;

  public CategorizeAction( CompletionClient aCommunicator, int ticketId, String fieldKey, String textToCategorize,
                           String tips, ArrayList<DataEntry> possibleValues, ArrayList<String> possibleExtras,
                           @Nullable GUID taskId )
  {
    communicator = aCommunicator;
    this.tips = tips;
    this.entries = possibleValues;
    this.entryExtras = possibleExtras;
    // Maps the selection keys from the factory's form to ticket field keys, e.g.
    // "FilterTypePriority" becomes the key of Tickets.FIELD_PRIORITY_ID. Any other key is kept
    // unchanged.
    switch ( fieldKey )
    {
      case "FilterTypeCategory":
        fieldKey = Tickets.FIELD_CATEGORY_ID.getKey();
        break;
      case "FilterTypeClassification":
        fieldKey = Tickets.FIELD_CLASSIFICATION_ID.getKey();
        break;
      case "FilterTypeITIL":
        fieldKey = Tickets.FIELD_ITIL_ID.getKey();
        break;
      case "FilterTypeResource":
        fieldKey = Tickets.FIELD_RESOURCE_GUID.getKey();
        break;
      case "FilterTypePriority":
        fieldKey = Tickets.FIELD_PRIORITY_ID.getKey();
        break;
    }
    this.ticketId = ticketId;
    this.fieldKey = fieldKey;
    this.textToCategorize = textToCategorize;
    this.taskId = taskId;
  }

  @Override
  protected void handle( List<JobResultContainer> list ) throws TaskExecutionException
  {

    setProgress( 0 );

    synchronized ( lock )
    {

      // The references carry the reply from the callback into this thread, which reads them after
      // the wait.
      AtomicReference<String> error = new AtomicReference();
      AtomicReference<String> resultText = new AtomicReference();

      // build a list of strings to provide as categories
      List<String> options = new ArrayList<String>();

      // Each option is the label, followed by its extra text in parentheses when that text is not
      // blank. For example, "High" with extra "Priority" gives "High (Priority)", and "Network"
      // with an empty extra stays "Network".
      for ( int i = 0; i < entries.size(); i++ )
      {
        String label = entries.get( i ).getLabel();

        String extra = entryExtras.get( i );
        if ( !extra.isBlank() )
          options.add( label + " (" + extra + ")" );
        else
          options.add( label );
      }

      // The prompt tells the model that groups are separated by semicolons, e.g. "Network;High
      // (Priority)".
      String optionList = String.join( ";", options );

      String prompt = buildPrompt( optionList );

      // The prompt ends with the line that introduces the text, so the text is appended directly
      // after it. The callback takes the lock before storing, so it can only proceed once handle
      // has released the monitor by waiting.
      communicator.ask( prompt + textToCategorize, reply -> {
        synchronized ( lock )
        {
          try
          {
            error.set( reply.getError() );
            resultText.set( reply.getAnswer() );
          }
          finally
          {
            // Notifying in finally wakes the waiting thread even if reading the reply throws.
            lock.notify();
          }
        }
      } );

      try
      {
        // Waits at most 60 seconds. If nothing arrives, both references stay null, so the name is
        // null, no entry matches, and the unexpected-response error below is raised.
        lock.wait( 60000 );
      }
      catch ( InterruptedException e )
      {
        throw new TaskExecutionException( e );
      }

      // An error reported by the reply becomes a task failure carrying that error text.
      if ( error.get() != null )
      {
        throw new TaskExecutionException( -1, error.get(), new IllegalArgumentException() );
      }

      String name = resultText.get();

      // Filter for the GPT result
      Optional<String> found = entries.stream() //
                                         .filter( e -> {
                                                        String label = e.getLabel();
                                                        if ( label.startsWith( "<" ) && label.endsWith( ">" )
                                                             && label.substring( 1, label.length() - 1 ).equals( name ) )
                                                        {
                                                          return true;
                                                        }
                                                        return label.equalsIgnoreCase( name );
                                                        } )
                                         .map( i -> i.getValue() )
                                         .findFirst();

      // handle the case that GPT replies with an unexpected name
      if ( found.isEmpty() )
      {
        throw new TaskExecutionException( -1,
            ChatGPTServerPlugin.MSG.getMsg( "CategorizeAction.UnexpectedResponse", name ),
            new IllegalArgumentException() );
      }

      // Ticket changes happen inside a scope created with the task id. The scope is closed when
      // the block ends, including on the early return after escalation.
      try (WithAdditionalReaStepData dat = WithAdditionalReaStepData.create( ReaStepVO.FIELD_TASKPLANNER_TASKID, taskId ))
      {
        TicketManipulator manipulator = TicketManager.getManipulator();
        MutableTicketData data = new MutableTicketData();
        Map<String, String> valuesFromClient = new HashMap<String, String>();
        // The resource field needs a group GUID and, for dispatched tickets, an escalation instead
        // of a plain field update.
        if ( fieldKey.equals( Tickets.FIELD_RESOURCE_GUID.getKey() ) )
        {
          // handle resources escalation: a dispatched ticket is escalated to the found resource
          TicketVO ticket = TicketManager.getReaderForSystem( ).getTicket( ticketId );
          if (ticket == null)
            throw new IllegalArgumentException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetTicketFieldAction.TicketNotFound" ) );

          String foundString = found.get();
          GUID supportGroupId = null;
          // A value made only of digits is taken as a numeric resource id, e.g. "12" goes to
          // getResourceGroupUUID(12). Any other value is looked up by display name among the
          // resource groups.
          if ( foundString.matches( "\\d+" ) )
          {
            supportGroupId = HDUsersAndGroups.getResourceGroupUUID( Integer.parseInt( foundString ) );
          }
          else
          {
            supportGroupId = UserGroupManager.getInstance().getGroups( HDUsersAndGroups.RESOURCE ).stream()
                .filter( g -> foundString.equals( g.getDisplayName() ) )
                .findFirst().map(  UserGroupInfo::getID ).orElse( null );
          }
          if ( supportGroupId == null )
            throw new IllegalArgumentException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetTicketFieldAction.ResourceNotFound" ) );
          
          // A dispatched ticket is escalated to the group and the method returns without a field
          // update. The finally block still sets progress to 100.
          if ( ticket.isDispatched() )
          {
            manipulator.escalateTicket( ticketId, supportGroupId, ReaStepTextVO.empty(), false );
            return;
          }
          else
            valuesFromClient.put( fieldKey, new Json().toJson( new SelectOption( supportGroupId.toString(), "" ) ) );
        }
        else
          valuesFromClient.put( fieldKey, new Json().toJson( new SelectOption( found.get(), "" ) ) );

        List<TicketFieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
        // Each registered field definition whose key matches and that has an edit definition turns
        // the client-style values into ticket data. All of it is then written in one update.
        for ( TicketFieldDefinition info : fieldDefinitions )
        {
          if ( info.getKey().equals( fieldKey ) && info.getEditDefinition() != null)
          {
            info.getEditDefinition().updateTicketData( data, valuesFromClient );
          }
        }
        manipulator.updateTicketData( ticketId, data );
      }
      catch ( Exception e )
      {
        throw new TaskExecutionException( e, TaskPlannerCodes.GenericExecutionError );
      }
      finally
      {
        setProgress( 100 );
      }

    }
  }

  /**
   * Build a prompt for categorization.
   *
   * @param optionList the possible groups, separated by semicolons
   * @return the prompt
   */
  protected String buildPrompt( String optionList )
  {
    // The tips text is inserted verbatim between the instructions. The model is told to reply with
    // the bare group name, because handle compares the whole reply against the labels.
    return "I have the following groups (separated by semi-colons, optionally I will" +
           " give extra information in parentheses):\n\n"+
          optionList +
           "\n\n. I will provide text for you and I want you to determine the most fitting group. " +
           tips +
           "\n\nPlease respond without any other comments, reply ONLY with the name of the group that fits best - do NOT include a period at the end of your reply. " +
           "Do NOT translate or explain the name.\n######\n" +
           "OK, here is the text to categorize:\n\n";
    
  }
}
