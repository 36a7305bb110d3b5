/*
 * Task planner action that asks an AI provider to choose one option from a configured list for
 * each given ticket, and writes the chosen value into a ticket field. handle first picks the named
 * provider, or the first configured one. It then resolves placeholders in the instructions and
 * prompt suffix from the metadata of the job results. Next it sends one request per ticket and
 * blocks on a shared lock until the callback answers or a timeout ends. Each response is matched
 * against the entry labels, and the matching value is written through the field's edit definition,
 * or, for resources on dispatched tickets, by escalation. Per-ticket failures are collected and
 * thrown together after every ticket was tried.
 */
package com.inet.plugin.ai.server.taskplanner.action.categorizeaction;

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
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerUtils;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.structure.AIConnectionStore;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

/**
 * Determines a ticket field value such as the category with the AI provider and sets it on the tickets.
 */
public class CategorizeAction extends ResultAction {

  private final AIConnectionStore accessor;

  private final List<Integer> ticketIds;

  private final String filterKey;

  /**
   * Replaced by its resolved text in handle before any prompt is sent.
   */
  private String promptSuffix;

  private final GUID taskGuid;

  private final String providerName;

  /**
   * Shared by the waiting loop in handle and the response callback; lock.wait releases it so the
   * callback can enter and notify.
   */
  private Object lock = new Object();

  /**
   * Overwritten with the resolved text in handle; buildPrompt reads this field, so resolution must
   * happen before buildPrompt is called.
   */
  private String instructions;

  /**
   * Parallel to entryInfos by index, so entryInfos must hold at least as many elements as entries.
   */
  private ArrayList<DataEntry> entries;

  private ArrayList<String> entryInfos;

  /**
   *
   * @param ticketIds the ticket ids
   * @param filterKey the ticket field key to filter
   * @param promptSuffix the prompt suffix text
   * @param entries the possible options
   * @param taskGuid the task guid
   * @param providerName the provider name
   */
  public CategorizeAction(List<Integer> ticketIds, String filterKey, String promptSuffix, String instructions, ArrayList<DataEntry> entries, ArrayList<String> entryInfos, @Nullable GUID taskGuid, String providerName, AIConnectionStore accessor) {
    super();
    this.instructions = instructions;
    this.entries = entries;
    this.entryInfos = entryInfos;
    this.accessor = accessor;
    // Maps the filter type names to ticket field keys; any other value is used unchanged as the
    // field key. A null filterKey would throw a NullPointerException here, because switch on a
    // String needs a non-null value.
    switch (filterKey) {
      case "FilterTypeCategory":
        filterKey = Tickets.FIELD_CATEGORY_ID.getKey();
        break;
      case "FilterTypeClassification":
        filterKey = Tickets.FIELD_CLASSIFICATION_ID.getKey();
        break;
      case "FilterTypeITIL":
        filterKey = Tickets.FIELD_ITIL_ID.getKey();
        break;
      case "FilterTypeResource":
        filterKey = Tickets.FIELD_RESOURCE_GUID.getKey();
        break;
      case "FilterTypePriority":
        filterKey = Tickets.FIELD_PRIORITY_ID.getKey();
        break;
      default:
        break;

    }

    this.ticketIds = ticketIds;
    this.filterKey = filterKey;
    this.promptSuffix = promptSuffix;
    this.taskGuid = taskGuid;
    this.providerName = providerName;
  }

  @Override
  protected void handle(List<JobResultContainer> results) throws TaskExecutionException {
    // The action fails on an empty provider list even when a provider name is given.
    ArrayList<HashMap<String, String>> providerProps = accessor.getAllAIProviderProps();

    if (providerProps.isEmpty()) {
      throw new TaskExecutionException(
              new IllegalStateException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("reporting.noprovider")));
    }

    Communicator communicator;
    try {
      // A null providerName selects the first configured provider.
      HashMap<String, String> props =
              providerName == null ? providerProps.get(0) : accessor.getAIProviderProps(providerName);
      communicator = accessor.getAIProvider(props).createCommunicator(props);
    } catch (Exception e) {
      // Progress is set to finished before failing, so the task does not stay at a partial value.
      setProgress(100);
      throw new TaskExecutionException(e);
    }

    setProgress(0);

    PlaceholderResolver resolver = new PlaceholderResolver(instructions);
    PlaceholderResolver suffix = new PlaceholderResolver(promptSuffix);

    for (int i = 0; i < results.size(); i++) {
      JobResultContainer resultContainer = results.get(i);
      Map<String, String> metaData = resultContainer.getMetaProperties();
      // A copy is used so the metadata map of the result container is not modified.
      Map<String, String> copy = new HashMap<>(metaData);
      // The text results are read only when a [jobresult] placeholder is used. With several text
      // results the last one wins. With none the placeholder resolves to an empty string.
      if (instructions.contains("[jobresult]") || promptSuffix.contains("[jobresult]")) {
        List<TextResult> resultList = (List<TextResult>)(List)resultContainer.getResults(ResultFlavor.TEXT);
        for (TextResult textResult : resultList) {
          try {
            String text = textResult.getText();
            copy.put("jobresult", text);
          } catch (IOException e) {
            throw new TaskExecutionException(e);
          }
        }
        if (copy.get("jobresult") == null) {
          copy.put("jobresult", "");
        }
      }
      // Both resolvers collect the metadata of every result container before resolving once below.
      resolver.addMetaData(copy);
      suffix.addMetaData(copy);
    }

    instructions = resolver.resolve();
    promptSuffix = suffix.resolve();

    // Held for the whole loop over the tickets; the callback can only run its block while wait has
    // released the lock.
    synchronized (lock) {

      List<Exception> exceptions = new ArrayList<>();

      for (Integer ticketId : ticketIds) {
        // New for every ticket, so a late reply to an earlier ticket is not read for this one.
        AtomicReference<String> errorText = new AtomicReference<>();
        // If no answer arrives in time, responseText stays null, no entry matches it, and the
        // ticket is reported as an unexpected response.
        AtomicReference<String> responseText = new AtomicReference<>();
        AtomicBoolean answered = new AtomicBoolean();
        try {
          List<String> lables = new ArrayList<>();
          // For example, labels "Hardware" and "Software" with infos "disk, ram" and "" join to
          // "Hardware (disk, ram);Software".
          for (int i = 0; i < entries.size(); i++) {
            String reducedLabel = entries.get(i).getLabel();
            String info = entryInfos.get(i);
            if (!info.isBlank()) {
              lables.add(reducedLabel + " (" + info + ")");
            } else {
              lables.add(reducedLabel);
            }
          }
          String joined = String.join(";", lables);
          AIRequest cmd = new AIRequest("taskplanner",
                  buildPrompt(joined) + promptSuffix,
                  s -> {
                    // All three values are set under the lock, and notify runs in finally, so the
                    // waiting thread wakes even if reading the response throws.
                    synchronized (lock) {
                      try {
                        errorText.set(s.getErrorText());
                        String text = s.getResponseText();
                        responseText.set(text);
                        answered.set(true);
                      } finally {
                        lock.notify();
                      }
                    }
                  }, null, null);
          cmd.setLimitedToProvidedTools(true);
          communicator.runRequest(cmd);
          try {
            //wait for answer
            long deadline = System.currentTimeMillis() + 60000;
            long remaining;
            // Waits at most 60 seconds in total. The loop guards against spurious wakeups, and it
            // skips waiting when the answer already arrived.
            while (!answered.get() && (remaining = deadline - System.currentTimeMillis()) > 0) {
              lock.wait(remaining);
            }
          } catch (InterruptedException e) {
            // An interrupt stops the loop; the failures collected so far are thrown below.
            Thread.currentThread().interrupt();
            exceptions.add(new TaskExecutionException(e));
            break;
          }

          // A provider error is recorded for this ticket, and the loop moves on to the next one.
          if (errorText.get() != null) {
            exceptions.add(new TaskExecutionException(-1, errorText.get(), new IllegalArgumentException()));
            continue;
          }

          String reducedText = responseText.get();
          // A label like "<Other>" matches the exact response "Other". Any label also matches the
          // response ignoring case, so "hardware" matches "Hardware". The value of the first
          // matching entry is used.
          Optional<String> found = entries.stream().filter(e -> {
            String label = e.getLabel();
            if (label.startsWith("<") && label.endsWith(">")) {
              String substring = label.substring(1, label.length() - 1);
              if (substring.equals(reducedText)) {
                return true;
              }
            }

            return label.equalsIgnoreCase(reducedText);
          }).map(e -> e.getValue()).findFirst();
          if (found.isEmpty()) {
            exceptions.add(new TaskExecutionException(-1,
                        AIServerPlugin.MSG.getMsg("CategorizeAction.UnexpectedResponse", reducedText),
                        new IllegalArgumentException()));
            continue;
          }

          // This ticket's changes run inside a scope created with the task id field and taskGuid;
          // the scope is closed when the block ends, also on continue.
          try (WithAdditionalReaStepData close =
                       WithAdditionalReaStepData.create(ReaStepVO.FIELD_TASKPLANNER_TASKID, taskGuid)) {

            TicketManipulator manipulator = TicketManager.getManipulator();

            MutableTicketData ticketData = new MutableTicketData();

            Map<String, String> data = new HashMap<>();

            // For resources, the chosen value is either a numeric resource group id or a group
            // display name. For example, "12" is looked up with getResourceGroupUUID(12), while
            // "Support" matches the resource group whose display name equals "Support".
            if (filterKey.equals(Tickets.FIELD_RESOURCE_GUID.getKey())) {
              TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
              if (ticket == null) {
                exceptions.add(new IllegalArgumentException(
                        HelpDeskTaskPlannerServerPlugin.MSG.getMsg("SetTicketFieldAction.TicketNotFound")));
                continue;
              }

              String categoryName = found.get();
              GUID categoryGuid;
              if (categoryName.matches("\\d+")) {
                categoryGuid = HDUsersAndGroups.getResourceGroupUUID(Integer.parseInt(categoryName));
              } else {
                categoryGuid = UserGroupManager.getInstance().getGroups(HDUsersAndGroups.RESOURCE).stream()
                        .filter(c -> categoryName.equals(c.getDisplayName())).findFirst()
                        .map(UserGroupInfo::getID).orElse(null);
              }

              if (categoryGuid == null) {
                exceptions.add(new IllegalArgumentException(
                        HelpDeskTaskPlannerServerPlugin.MSG.getMsg("SetTicketFieldAction.ResourceNotFound")));
                continue;
              }

              // Dispatched tickets are escalated to the group instead, and the field update below
              // is skipped.
              if (ticket.isDispatched()) {
                manipulator.escalateTicket(ticketId, categoryGuid, ReaStepTextVO.empty(), false);
                continue;
              }
              // The value is stored as JSON of a SelectOption with an empty label, which the edit
              // definition reads from the data map.
              data.put(filterKey, new Json().toJson(new SelectOption(categoryGuid.toString(), "")));
            } else {
              data.put(filterKey, new Json().toJson(new SelectOption(found.get(), "")));
            }
            List<TicketFieldDefinition> fields =
                    DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
            // Only definitions whose key equals filterKey and that have an edit definition fill
            // ticketData. If none match, the update is still made with empty data.
            for (TicketFieldDefinition field : fields) {
              if (field.getKey().equals(filterKey)) {
                if (field.getEditDefinition() != null) {
                  field.getEditDefinition().updateTicketData(ticketData, data);
                }
              }
            }
            //update ticket
            manipulator.updateTicketData(ticketId, ticketData);

          }
        } catch (Exception e) {
          // Any other failure for this ticket is wrapped with the generic error code, and the
          // remaining tickets are still processed.
          exceptions.add(new TaskExecutionException(e, TaskPlannerCodes.GenericExecutionError));
        }
      }

      // Progress reaches 100 only when every ticket succeeded; otherwise all failures are thrown
      // as one combined exception.
      if (exceptions.size() > 0) {
        throw HDTaskPlannerUtils.combinedException(exceptions);
      }

      setProgress(100);

    }

  }

  /**
   * Reads the instructions field, so it includes the resolved text only after handle has resolved
   * it; subclasses can override it.
   */
  protected String buildPrompt(String joined) {
    return "I have the following groups (separated by semi-colons, optionally I will give extra information in " +
            "parentheses):\n" +
            "\n" +
            joined + "\n" +
            "\n" +
            ". I will provide text for you and I want you to determine the most fitting group. " +
            instructions +
            "\n\nPlease respond without any other comments, reply ONLY with the name of the group that fits best - do NOT include a period at the end of your reply. Do NOT translate or explain the name.\n" +
            "######\n" +
            "OK, here is the text to categorize:\n\n";
  }

}
