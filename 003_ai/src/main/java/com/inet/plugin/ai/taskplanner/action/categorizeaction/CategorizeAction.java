/*
 * Task planner action that asks an AI provider to choose one of the configured entries for a
 * ticket and writes the matching entry value into a ticket field. The constructor maps filter type
 * names to ticket field keys. handle picks a provider, builds a prompt from the entry labels and
 * extra infos via buildPrompt, appends the suffix, and waits on the shared lock up to 60 seconds
 * for the asynchronous answer. The answer is matched against the entry labels; for the resource
 * field a dispatched ticket is escalated, otherwise the value is applied through the matching
 * TicketFieldDefinition edit definitions. Progress is set to 0 after the client is created and to
 * 100 when handle ends.
 */
package com.inet.plugin.ai.taskplanner.action.categorizeaction;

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
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.core.AIChatClient;
import com.inet.plugin.ai.structure.AIProvider;
import com.inet.plugin.ai.structure.AIProviderRegistry;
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
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

/**
 * ResultAction that categorizes a ticket with an AI provider and sets the matching ticket field.
 */
public class CategorizeAction extends ResultAction
{

  /**
   * Object used to lock.
   */
  private Object lock = new Object();
  /**
   * Free text inserted into the prompt after the question sentence.
   */
  private String extraInstructions;
  /**
   * Entries whose labels are offered to the model and whose value is written to the field for the
   * matched label.
   */
  private ArrayList<DataEntry> entries;
  /**
   * Read by the same index as entries, so it must hold at least as many items; blank items add no
   * parentheses.
   */
  private ArrayList<String> extraInfos;
  private final int ticketId;
  /**
   * Ticket field key after the constructor's mapping.
   */
  private final String filterField;
  /**
   * Appended directly after the prompt, which ends with "here is the text to categorize", so it
   * carries that text.
   */
  private final String suffix;
  /**
   * Stored as additional reaction step data while the ticket is changed; may be null.
   */
  private final GUID taskPlannerTaskId;
  /**
   * A null name selects the first registered provider.
   */
  private final String providerName;
  private final AIProviderRegistry providerRegistry;

  public CategorizeAction(int ticketId, String filterField, String suffix, String extraInstructions,
                          ArrayList<DataEntry> entries, ArrayList<String> extraInfos,
                          @Nullable GUID taskPlannerTaskId, String providerName, AIProviderRegistry providerRegistry)
  {
    super();

    this.extraInstructions = extraInstructions;
    this.entries = entries;
    this.extraInfos = extraInfos;
    this.providerRegistry = providerRegistry;
    // Known filter types are mapped to ticket field keys, for example "FilterTypePriority" becomes
    // the key of Tickets.FIELD_PRIORITY_ID; any other value is kept and used as the field key as
    // is.
    String mappedField = filterField;
    switch (mappedField)
    {
      case "FilterTypeCategory":
        mappedField = Tickets.FIELD_CATEGORY_ID.getKey();
        break;
      case "FilterTypeClassification":
        mappedField = Tickets.FIELD_CLASSIFICATION_ID.getKey();
        break;
      case "FilterTypeITIL":
        mappedField = Tickets.FIELD_ITIL_ID.getKey();
        break;
      case "FilterTypeResource":
        mappedField = Tickets.FIELD_RESOURCE_GUID.getKey();
        break;
      case "FilterTypePriority":
        mappedField = Tickets.FIELD_PRIORITY_ID.getKey();
        break;
    }
    this.ticketId = ticketId;
    this.filterField = mappedField;
    this.suffix = suffix;
    this.taskPlannerTaskId = taskPlannerTaskId;
    this.providerName = providerName;
  }

  @Override
  protected void handle(List<JobResultContainer> resultList) throws TaskExecutionException
  {
    var providers = providerRegistry.getProviders();
    // An empty registry fails before any progress is reported.
    if (providers.isEmpty())
    {
      throw new TaskExecutionException(
        new IllegalStateException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("reporting.noprovider")));
    }

    AIChatClient client;
    try
    {
      // Errors from the lookup or from creating the client set progress to 100 before being
      // wrapped.
      AIProvider provider = providerName == null ? providers.get(0) : providerRegistry.findProvider(providerName);
      client = AIChatClient.create(provider);
    }
    catch (Exception e)
    {
      setProgress(100);
      throw new TaskExecutionException(e);
    }
    setProgress(0);

    // The lock is held while the request is sent, and the callback synchronizes on the same lock,
    // so an asynchronous callback cannot notify before wait has released the lock and the wakeup
    // is not lost.
    synchronized (lock)
    {
      AtomicReference<String> error = new AtomicReference<>();

      AtomicReference<String> groupRef = new AtomicReference<>();
      List<String> groupWithExtraInfos = new ArrayList<>();
      // For example entries "Hardware" and "Software" with infos "PCs" and "" give the group
      // string "Hardware (PCs);Software".
      for (int i = 0; i < entries.size(); i++)
      {
        String group = entries.get(i).getLabel();
        String extraInfo = extraInfos.get(i);
        if (!extraInfo.isBlank())
        {
          groupWithExtraInfos.add(group + " (" + extraInfo + ")");
        }
        else
        {
          groupWithExtraInfos.add(group);
        }
      }
      client.ask((buildPrompt(String.join(";", groupWithExtraInfos)))
          + suffix,
        resultVO -> {
          synchronized (lock)
          {
            try
            {
              // notify sits in finally so the waiting thread wakes even if reading the result
              // throws.
              error.set(resultVO.getError());
              groupRef.set(resultVO.getAnswer());
            }
            finally
            {
              lock.notify();
            }
          }
        });

      try
      {
        // If no answer arrives within 60000 ms, both references stay null; the null answer then
        // matches no label and the unexpected response error is thrown.
        lock.wait(60000);
      }
      catch (InterruptedException ex)
      {
        throw new TaskExecutionException(ex);
      }
      if (error.get() != null)
      {
        // A provider error ends the action with code -1 and the provider's message.
        throw new TaskExecutionException(-1, error.get(), new IllegalArgumentException());
      }
      // match the answer against the labels, also against labels with the surrounding < and > removed
      String group = groupRef.get();
      // A label such as "<None>" matches the answer "None" exactly, case-sensitive; otherwise the
      // whole label is compared ignoring case, and with duplicate labels the first entry wins.
      var optId = entries.stream().filter(data -> {
        String label = data.getLabel();
        if (label.startsWith("<") && label.endsWith(">"))
        {
          String unmodified = label.substring(1, label.length() - 1);
          if (unmodified.equals(group))
          {
            return true;
          }
        }

        return label.equalsIgnoreCase(group);
      })
        .map(data -> data.getValue())
        .findFirst();
      if (optId.isEmpty())
      {
        // The unanswerable case reports the raw answer in the message.
        throw new TaskExecutionException(-1, AIServerPlugin.MSG.getMsg("CategorizeAction.UnexpectedResponse", group),
                                         new IllegalArgumentException());
      }
      // The task planner task id stays attached as additional reaction step data for changes made
      // inside this block.
      try (WithAdditionalReaStepData ignored = WithAdditionalReaStepData.create(ReaStepVO.FIELD_TASKPLANNER_TASKID,
                                                                                taskPlannerTaskId))
      {
        TicketManipulator manipulator = TicketManager.getManipulator();
        MutableTicketData ticketData = new MutableTicketData();
        Map<String, String> fields = new HashMap<>();
        if (filterField.equals(Tickets.FIELD_RESOURCE_GUID.getKey()))
        {
          // dispatched tickets get the resource via escalation
          TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
          if (ticket == null)
          {
            // Thrown inside the try, so the catch below wraps it with the generic execution error
            // code.
            throw new IllegalArgumentException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("SetTicketFieldAction.TicketNotFound"));
          }
          String selectedOptionId = optId.get();
          GUID resourceGroupId = null;
          if (selectedOptionId.matches("\\d+"))
          {
            // a numeric value is a resource id, otherwise it is the display name of the resource group
            resourceGroupId = HDUsersAndGroups.getResourceGroupUUID(Integer.parseInt(selectedOptionId));
          }
          else
          {
            // Looks for a resource group with exactly this display name; the first one found wins
            // and none yields null.
            resourceGroupId = UserGroupManager.getInstance().getGroups(HDUsersAndGroups.RESOURCE).stream()
              .filter(info -> selectedOptionId.equals(info.getDisplayName())).findFirst()
              .map(UserGroupInfo::getID).orElse(null);
          }
          if (resourceGroupId == null)
          {
            throw new IllegalArgumentException(AIServerPlugin.MSG.getMsg("CategorizeAction.UnexpectedResponse", selectedOptionId));
          }
          if (ticket.isDispatched())
          {
            manipulator.escalateTicket(ticketId, resourceGroupId, ReaStepTextVO.empty(), false);
            // Returning here skips the field update, while the finally block still sets progress
            // to 100.
            return;
          }
          // set the selected resource group as the field value
          fields.put(filterField, new Json().toJson(new SelectOption(resourceGroupId.toString(), "")));
        }
        else
        {
          // Other fields receive the matched entry value as a JSON SelectOption with an empty
          // label.
          fields.put(filterField, new Json().toJson(new SelectOption(optId.get(), "")));
        }

        // let the field definitions for this field apply the value to the ticket data
        for (TicketFieldDefinition definition : DynamicExtensionManager.getInstance()
          .get(TicketFieldDefinition.class))
        {
          // Only definitions whose key equals the field and that have an edit definition change
          // ticketData.
          if (definition.getKey().equals(filterField) && definition.getEditDefinition() != null)
          {
            definition.getEditDefinition().updateTicketData(ticketData, fields);
          }
        }

        // Writes the collected changes to the ticket in one update.
        manipulator.updateTicketData(ticketId, ticketData);
      }
      catch (Exception ex)
      {
        // Every failure inside the block, including the IllegalArgumentExceptions above, is
        // wrapped with the generic execution error code.
        throw new TaskExecutionException(ex, TaskPlannerCodes.GenericExecutionError);
      }
      finally
      {
        setProgress(100);
      }
    }
  }

  /**
   * Builds the instruction part of the request: the semicolon-separated group list, the fixed
   * question, extraInstructions, reply rules asking for only the bare group name, and a separator
   * line, after which handle appends the text to categorize.
   */
  protected String buildPrompt(String groups)
  {
    String base =
      "I have the following groups (separated by semi-colons, optionally I will give extra information in parentheses):\n\n";
    base += groups;
    base += "\n\n. I will provide text for you and I want you to determine the most fitting group. ";
    base += extraInstructions;

    base += "\n\n"
      + "Please respond without any other comments, reply ONLY with the name of the group that fits best - do NOT include a period at the end of your reply. Do NOT translate or explain the name.";

    base += "\n######\nOK, here is the text to categorize:\n\n";
    return base;
  }
}
