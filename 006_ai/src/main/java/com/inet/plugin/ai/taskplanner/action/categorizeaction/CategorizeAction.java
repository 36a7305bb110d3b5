/*
 * Task planner action that asks an AI provider to pick one of a fixed list of groups for each
 * ticket and writes the chosen value into one ticket field. handle first builds a communicator
 * from the configured provider, then resolves the instruction and prompt templates against the
 * metadata of the incoming job results. For each ticket id it sends a prompt built by buildPrompt,
 * blocks on a shared lock until the callback answers or 60 seconds pass, maps the reply to an
 * entry value and updates the ticket. Failures are collected per ticket and thrown together after
 * all tickets have been tried.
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
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerUtils;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.structure.AIProviderAccessor;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;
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
 * This action uses ai to determine the closest of potential groups to categorize tickets via
 * ai.
 */
public class CategorizeAction extends ResultAction {

    /**
     * Ticket field key that receives the chosen value, after the constructor has mapped the filter
     * type name to it.
     */
    private final String filterType;

    private final List<Integer> ticketIds;

    /**
     * Prompt template with placeholders; handle overwrites it with its resolved text.
     */
    private String textTemplate;

    /**
     * Attached to the ticket changes as the task planner task id; may be null.
     */
    private final GUID taskId;

    /**
     * Key of the AI provider to use; null selects the first configured provider.
     */
    private final String providerKey;

    /**
     * Monitor that handle holds for the whole ticket loop and that the response callback takes to
     * publish its result and notify the waiting thread.
     */
    private Object lock = new Object();

    /**
     * Instruction text inserted into every prompt; like textTemplate, handle overwrites it with
     * its resolved form.
     */
    private String instructions;

    /**
     * Groups offered to the AI: each label is shown in the prompt and matched against the reply,
     * and the matching entry's value is written to the ticket.
     */
    private ArrayList<DataEntry> entries;

    /**
     * Extra information per group, matched to entries by index; it needs at least as many elements
     * as entries.
     */
    private ArrayList<String> extraInfos;

    private final AIProviderAccessor providers;

    /**
     * Creates a new CategorizeAction.
     *
     * @param ticketIds the tickets to set the new categories on.
     * @param filterType the groups to use.
     * @param textTemplate the ai request prompt to use.
     * @param instructions a text of instructions to use for the prompt.
     * @param entries the categories to choose from.
     * @param extraInfos extra infos for each category.
     * @param taskId taskId of the calling task.
     * @param providerKey the ai provider to use
     * @param providers ai provider accessor
     */
    public CategorizeAction( List<Integer> ticketIds,
            String filterType,
            String textTemplate,
            String instructions,
            ArrayList<DataEntry> entries,
            ArrayList<String> extraInfos,
            @Nullable GUID taskId,
            String providerKey, AIProviderAccessor providers )
    {
        this.instructions = instructions;
        this.entries = entries;
        this.extraInfos = extraInfos;
        this.providers = providers;

        // Maps the known filter type names to ticket field keys, e.g. "FilterTypeITIL" becomes the
        // key of Tickets.FIELD_ITIL_ID; any other value is kept unchanged and used directly as the
        // field key.
        switch (filterType)
        {
            case "FilterTypeCategory" -> filterType = Tickets.FIELD_CATEGORY_ID.getKey();
            case "FilterTypeClassification" -> filterType = Tickets.FIELD_CLASSIFICATION_ID.getKey();
            case "FilterTypeITIL" -> filterType = Tickets.FIELD_ITIL_ID.getKey();
            case "FilterTypeResource" -> filterType = Tickets.FIELD_RESOURCE_GUID.getKey();
            case "FilterTypePriority" -> filterType = Tickets.FIELD_PRIORITY_ID.getKey();
        }
        this.ticketIds = ticketIds;
        this.filterType = filterType;
        this.textTemplate = textTemplate;
        this.taskId = taskId;
        this.providerKey = providerKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handle(List<JobResultContainer> results) throws TaskExecutionException
    {
        // Fails before any ticket is touched when no AI provider is configured.
        ArrayList<HashMap<String, String>> allAIProviders = providers.getAllAIProviderProps();
        if (allAIProviders.isEmpty())
        {
            throw new TaskExecutionException(new IllegalStateException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("reporting.noprovider")));
        }
        Communicator communicator;
        try
        {
            // Without a provider key, the first configured provider is used.
            HashMap<String, String> provider =
                    providerKey == null ? allAIProviders.get(0) : providers.getProviderProps(providerKey);
            communicator = providers.getProviderType(provider).createCommunicator(provider);
        }
        catch (Exception e)
        {
            // Progress is completed before rethrowing, so a failed setup does not leave the task
            // at partial progress.
            setProgress(100);
            throw new TaskExecutionException(e);
        }

        setProgress(0);

        PlaceholderResolver instructionsResolver = new PlaceholderResolver(instructions);
        PlaceholderResolver promptResolver = new PlaceholderResolver(textTemplate);
        for (int i = 0; i < results.size(); i++)
        {
            JobResultContainer jrc = results.get(i);
            Map<String, String> metaData = jrc.getMetaProperties();
            Map<String, String> copyMetaData = new HashMap<>(metaData);
            // Job result text is only collected when a template uses the [jobresult] placeholder;
            // each text result overwrites the previous one, so the last one wins.
            if (instructions.contains("[jobresult]") || textTemplate.contains("[jobresult]"))
            {
                for (TextResult jrcContent : jrc.<TextResult>getResults(ResultFlavor.TEXT))
                {
                    try
                    {
                        String putIn = jrcContent.getText();
                        copyMetaData.put("jobresult", putIn);
                    }
                    catch(IOException e)
                    {
                        throw new TaskExecutionException(e);
                    }
                }
                // Makes the placeholder resolve to an empty string when a job result has no text
                // result.
                if (copyMetaData.get("jobresult") == null)
                {
                    copyMetaData.put("jobresult", "");
                }
            }
            // The per-result copy of the metadata is added to both resolvers before anything is
            // resolved.
            instructionsResolver.addMetaData(copyMetaData);
            promptResolver.addMetaData(copyMetaData);
        }
        // From here on, the fields hold the resolved texts, which buildPrompt and the request
        // below use.
        instructions = instructionsResolver.resolve();
        textTemplate = promptResolver.resolve();

        synchronized (lock)
        {
            List<Throwable> problems = new ArrayList<>();

            // Each ticket is handled independently: a failure records a problem, and the loop
            // moves on to the next id.
            for (Integer id : ticketIds)
            {
                try
                {
                    // Builds the group list shown to the AI: label "Hardware" with extra info
                    // "printers" becomes "Hardware (printers)", while a blank extra info leaves
                    // just the label. The items are then joined with semicolons.
                    List<String> groupAndExtra = new ArrayList<>();
                    for (int i = 0; i < entries.size(); i++)
                    {
                        String label = entries.get(i).getLabel();
                        String extraInfo = extraInfos.get(i);
                        if (!extraInfo.isBlank())
                        {
                            groupAndExtra.add(label + " (" + extraInfo + ")");
                        }
                        else
                        {
                            groupAndExtra.add(label);
                        }
                    }
                    // Holders written by the callback, which may run on another thread, and read
                    // here after the wait.
                    AtomicReference<String> errorTxt = new AtomicReference<>();
                    AtomicReference<String> responseTxt = new AtomicReference<>();
                    AtomicBoolean answered = new AtomicBoolean();
                    // The prompt is the group header from buildPrompt followed by the resolved
                    // text template, which therefore appears after the header's final line.
                    communicator.runRequest(
                            "taskplanner", buildPrompt(String.join(";", groupAndExtra)) + textTemplate, (AIResponse response) -> {
                                // The callback needs the lock to notify. While handle holds it,
                                // the callback blocks until lock.wait releases it; if the callback
                                // runs on this same thread, the reentrant lock lets it proceed at
                                // once.
                                synchronized (lock)
                                {
                                    try
                                    {
                                        errorTxt.set(response.getErrorText());
                                        responseTxt.set(response.getResponseText());
                                        answered.set(true);
                                    }
                                    finally
                                    {
                                        lock.notify();
                                    }
                                }
                            });
                    try
                    {
                        // Waits at most 60 seconds per ticket; the loop re-checks answered, so an
                        // answer given before waiting, or a spurious wakeup, is handled. On
                        // timeout both texts stay null, the reply matches no entry, and the ticket
                        // is reported as an unexpected response.
                        long deadline = System.currentTimeMillis() + 60000;
                        long remaining;
                        while (!answered.get() && (remaining = deadline - System.currentTimeMillis()) > 0)
                        {
                            lock.wait(remaining);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt stops the loop; the problems so far are thrown below.
                        Thread.currentThread().interrupt();
                        problems.add(new TaskExecutionException(e));
                        break;
                    }
                    // An error text from the provider skips this ticket.
                    if (errorTxt.get() != null)
                    {
                        problems.add(new TaskExecutionException(-1, errorTxt.get(), new IllegalArgumentException()));
                        continue;
                    }

                    String responseText = responseTxt.get();
                    // Finds the first entry whose label matches the reply and takes its value. A
                    // label in angle brackets such as "<Network>" matches the reply "Network"
                    // exactly and case-sensitively; every label also matches the reply as a whole,
                    // ignoring case.
                    Optional<String> first =
                            entries.stream().filter((entry) ->
                            {
                                String categoryName = entry.getLabel();
                                if (categoryName.startsWith("<") && categoryName.endsWith(">"))
                                {
                                    if (categoryName.substring(1, categoryName.length() - 1).equals(responseText))
                                    {
                                        return true;
                                    }
                                }
                                return categoryName.equalsIgnoreCase(responseText);
                            })
                                    .map(entry -> entry.getValue()).findFirst();
                    // A reply matching no label, including a null reply after a timeout, is
                    // reported together with the reply text.
                    if (first.isEmpty())
                    {
                        problems.add(new TaskExecutionException(-1,
                                AIServerPlugin.MSG.getMsg("CategorizeAction.UnexpectedResponse", responseText), new IllegalArgumentException()));
                        continue;
                    }
                    // The task id is attached as additional step data for the ticket changes made
                    // in this block, and the scope is closed on every path, including the continue
                    // statements.
                    try (WithAdditionalReaStepData rsd =
                            WithAdditionalReaStepData.create(ReaStepVO.FIELD_TASKPLANNER_TASKID, taskId))
                    {
                        TicketManipulator tm = TicketManager.getManipulator();
                        MutableTicketData mutableTicketData = new MutableTicketData();
                        Map<String, String> currentValue = new HashMap<>();
                        // Resource groups need a GUID instead of the entry value, and a dispatched
                        // ticket is escalated instead of updated.
                        if (filterType.equals(Tickets.FIELD_RESOURCE_GUID.getKey()))
                        {
                            TicketVO ticket = TicketManager.getReaderForSystem().getTicket(id);
                            if (ticket != null)
                            {
                                GUID uuid = null;
                                // An all-digit value such as "12" is treated as a resource group
                                // number; any other value is matched against the display names of
                                // the resource groups.
                                if (first.get().matches("\\d+"))
                                {
                                    uuid = HDUsersAndGroups.getResourceGroupUUID(Integer.parseInt(first.get()));
                                }
                                else
                                {
                                    uuid = UserGroupManager.getInstance().getGroups(HDUsersAndGroups.RESOURCE).stream().
                                            filter(g -> first.get().equals(g.getDisplayName())).findFirst().
                                            map(g -> g.getID()).orElse(null);
                                }

                                // A dispatched ticket is escalated instead of updated, once
                                // the group is found.
                                if (uuid == null)
                                {
                                    problems.add(new IllegalArgumentException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("SetTicketFieldAction.ResourceNotFound")));
                                    continue;
                                }
                                else if (ticket.isDispatched())
                                {
                                    tm.escalateTicket(id, uuid, ReaStepTextVO.empty(), false);
                                    continue;
                                }

                                // The value is written as the JSON of a SelectOption holding the
                                // group GUID as text.
                                currentValue.put(filterType, new Json().toJson(new SelectOption(uuid.toString(),"")));
                            }
                            else
                            {
                                problems.add(new IllegalArgumentException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("SetTicketFieldAction.TicketNotFound")));
                                continue;
                            }
                        }
                        else
                        {
                            // For the other fields, the entry value itself becomes the
                            // SelectOption value.
                            currentValue.put(filterType, new Json().toJson(new SelectOption(first.get(), "")));
                        }

                        // Every registered field definition with this key and an edit definition
                        // copies the value into mutableTicketData; if none matches, the update
                        // below carries no change for this field.
                        List<TicketFieldDefinition> definitions = DynamicExtensionManager.getInstance()
                                .get(TicketFieldDefinition.class);
                        for (TicketFieldDefinition def : definitions)
                        {
                            if (def.getKey().equals(filterType) && def.getEditDefinition() != null)
                            {
                                def.getEditDefinition().updateTicketData(mutableTicketData, currentValue);
                            }
                        }
                        tm.updateTicketData(id, mutableTicketData);
                    }
                }
                catch (Exception e)
                {
                    // Any exception for a ticket, e.g. an extraInfos list shorter than entries,
                    // becomes a problem, and the loop continues.
                    problems.add(new TaskExecutionException(e, TaskPlannerCodes.GenericExecutionError));
                }
            }
            // All collected problems are thrown as one exception after every ticket was tried;
            // progress reaches 100 only when none occurred.
            if(problems.size() > 0) {
                throw HDTaskPlannerUtils.combinedException(problems);
            }

            setProgress(100);
        }

    }

    /**
     * Combines the prompt text with the groups.
     *
     * @param joinedGroups The groups to use
     * @return The full prompt
     */
    protected String buildPrompt(String joinedGroups)
    {
        // The header lists the groups, then the instructions, then asks for only the group name
        // without a period. This matters because the reply is compared to the labels as a whole
        // string.
        return "I have the following groups (separated by semi-colons, optionally I will give extra information in parentheses):\n\n"
                + joinedGroups
                + "\n\n. I will provide text for you and I want you to determine the most fitting group. "
                + instructions
                + "\n\nPlease respond without any other comments, reply ONLY with the name of the group that fits best - do NOT include a period at the end of your reply. Do NOT translate or explain the name.\n######\nOK, here is the text to categorize:\n\n";
    }

}
