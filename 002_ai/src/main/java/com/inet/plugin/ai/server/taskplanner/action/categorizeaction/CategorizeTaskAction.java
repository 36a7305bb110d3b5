/*
 * Asks an AI provider to pick one entry from a fixed list for each ticket, then writes the chosen
 * entry's value into a single ticket field. handle resolves the provider configuration from the
 * connection store and fills placeholders in the prompt and extra instructions from the metadata
 * of earlier job results. It then loops over the ticket IDs, sends one request per ticket and
 * blocks on a shared lock until the callback fires or a minute passes. The reply is matched back
 * to an entry by label, and the field is updated through the matching ticket field definition; for
 * the resource field, a dispatched ticket is escalated instead. Failures for single tickets are
 * collected and thrown together at the end.
 */
package com.inet.plugin.ai.server.taskplanner.action.categorizeaction;

import com.inet.field.SelectOption;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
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
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

/**
 * Action to categorize tickets using AI providers.
 */
public class CategorizeTaskAction extends ResultAction {

    /**
     * Ticket IDs processed in list order; each one gets its own AI request.
     */
    private final List<Integer> taskIds;
    /**
     * Holds the ticket field key mapped from one of the five known filter names, or the passed
     * string unchanged if it matched none.
     */
    private final String filterType;

    /**
     * Appended after the generated prompt; handle replaces it with its placeholder-resolved form.
     */
    private String extraInstructions;

    /**
     * Recorded as additional rea-step data around every ticket update, so changes can be traced to
     * this task; may be null.
     */
    private final GUID taskId;
    /**
     * Display name of the connection to use; null selects the first configured provider.
     */
    private final String aiConnectionProvider;

    /**
     * Monitor shared by the waiting loop in handle and the response callback; the callback sets
     * the completion flag and notifies while holding it.
     */
    private Object lock = new Object();

    /**
     * Holds the raw template until handle replaces it with the resolved text, which buildPrompt
     * then embeds.
     */
    private String prompt;
    /**
     * Candidate entries: the label is shown to the AI and the value is written to the ticket.
     * Index k must correspond to index k in entryDetails.
     */
    private ArrayList<DataEntry> entries;
    /**
     * Parallel to entries, with one description per entry and blank meaning none; it needs at
     * least as many non-null elements as entries, since isBlank is called on each.
     */
    private ArrayList<String> entryDetails;

    private final AIConnectionStore accessor;

    /**
     * Creates a new CategorizeTaskAction.
     *
     * @param taskIds the IDs of the tickets to categorize
     * @param filterType field to set ("Category", "ITIL", "Priority"...)
     * @param instructions the text appended to the request
     * @param prompt the prompt to send to the AI
     * @param entries the list of categories to choose from
     * @param entryDetails details/descriptions for each category
     * @param taskId the task ID
     * @param aiConnectionProvider which AIProviderToCall to call
     * @param lookup the lookup for the AI providers
     */
    public CategorizeTaskAction(List<Integer> taskIds, String filterType, String instructions, String prompt, ArrayList<DataEntry> entries,
                                ArrayList<String> entryDetails, @Nullable GUID taskId, String aiConnectionProvider, AIConnectionStore lookup) {
        this.prompt = prompt;
        this.entries = entries;
        this.entryDetails = entryDetails;
        this.accessor = lookup;

        // Known names are translated to ticket field keys; for example "FilterTypePriority"
        // becomes the key of Tickets.FIELD_PRIORITY_ID. Any other string has no branch and is kept
        // as given.
        switch (filterType) {
            case "FilterTypeCategory":
                filterType = Tickets.FIELD_CATEGORY_ID.getKey();
                break;
            case "FilterTypeClassification":
                filterType = Tickets.FIELD_CLASSIFICATION_ID.getKey();
                break;
            case "FilterTypeITIL":
                filterType = Tickets.FIELD_ITIL_ID.getKey();
                break;
            case "FilterTypeResource":
                filterType = Tickets.FIELD_RESOURCE_GUID.getKey();
                break;
            case "FilterTypePriority":
                filterType = Tickets.FIELD_PRIORITY_ID.getKey();
                break;
        }

        this.taskIds = taskIds;
        this.filterType = filterType;
        this.extraInstructions = instructions;

        this.taskId = taskId;
        this.aiConnectionProvider = aiConnectionProvider;
    }

    /**
     * Handles the execution of the task.
     *
     * @param results list of job result containers from previous actions
     * @throws TaskExecutionException if a critical error occurs during execution
     */
    @Override
    protected void handle(List<JobResultContainer> results) throws TaskExecutionException {
        // Fails before any ticket is touched when no provider is configured.
        var json = accessor.getAllAIProviderProps();

        if (json.isEmpty()) {
            throw new TaskExecutionException(new IllegalStateException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("reporting.noprovider")));
        }

        Communicator c = null;

        try {
            HashMap<String, String> config;

            if (aiConnectionProvider == null) {
                config = json.get(0);
            } else {
                config = accessor.getAIProviderProps(aiConnectionProvider);
            }

            // A failure while resolving the configuration or creating the communicator ends the
            // task with progress at 100, before any request is sent.
            c = accessor.getAIProvider(config).createCommunicator(config);
        } catch (Exception e) {
            setProgress(100);
            throw new TaskExecutionException(e);
        }

        setProgress(0);

        // Both resolvers collect metadata from every result container and are resolved once, so
        // all tickets share the same resolved prompt text.
        PlaceholderResolver resolver = new PlaceholderResolver(prompt);
        PlaceholderResolver extraInstructionsResolver = new PlaceholderResolver(extraInstructions);

        for (int i = 0; i<results.size(); i++) {
            JobResultContainer res = results.get(i);

            Map<String, String> metaData = res.getMetaProperties();
            HashMap<String, String> hashMetaData = new HashMap<>(metaData);

            // Text results are read only when the [jobresult] placeholder is used. With several
            // text results the last one read wins; with none, the placeholder resolves to an empty
            // string.
            if (prompt.contains("[jobresult]") || extraInstructions.contains("[jobresult]")) {
                for (TextResult tr : (List<TextResult>)(List)res.getResults(ResultFlavor.TEXT)) {
                    try {
                        hashMetaData.put("jobresult", tr.getText());
                    } catch (IOException e) {
                        throw new TaskExecutionException(e);
                    }
                }
                if (hashMetaData.get("jobresult") == null) {
                    hashMetaData.put("jobresult", "");
                }
            }

            resolver.addMetaData(hashMetaData);
            extraInstructionsResolver.addMetaData(hashMetaData);
        }

        prompt = resolver.resolve();
        extraInstructions = extraInstructionsResolver.resolve();

        // The lock is held across the whole loop, so the callback can set its flags only while
        // this thread is inside lock.wait. A notification therefore cannot slip in between
        // runRequest and the wait.
        synchronized (lock) {
            List<Exception> exceptions = new ArrayList<>();

            // Flags are created fresh per ticket. A late callback from an earlier ticket only sets
            // that ticket's flags; its notify just makes the current loop check and wait again.
            for (Integer currentTicketId : taskIds) {
                final Communicator comm = c;
                AtomicReference<String> error = new AtomicReference<>();
                AtomicReference<String> response = new AtomicReference<>();
                AtomicBoolean done = new AtomicBoolean();
                try {
                    // Options read "label (detail)" or just "label", joined by semicolons; entries
                    // A and B with details "urgent" and "" give "A (urgent);B".
                    List<String> displayTexts = new ArrayList<>();
                    for (int k = 0; k < entries.size(); k++) {
                        final String label = entries.get(k).getLabel();
                        final String label2 = entryDetails.get(k);
                        if (!label2.isBlank()) {
                            displayTexts.add(label + " (" + label2 + ")");
                        } else {
                            displayTexts.add(label);
                        }
                    }
                    String optionsString = String.join(";", displayTexts);
                    // The extra instructions come right after the closing line of buildPrompt,
                    // which announces the text to categorize, so they are the text the AI sees.
                    final String p = buildPrompt(optionsString) + extraInstructions;

                    AIRequest request = new AIRequest("taskplanner", p, (result)-> {
                        synchronized (lock) {
                            try {
                                error.set(result.getErrorText());
                                response.set(result.getResponseText());
                                done.set(true);
                            } finally {
                                lock.notify();
                            }
                        }
                    }, null, null);
                    request.setLimitedToProvidedTools(true);

                    comm.runRequest(request);

                    try {
                        // The deadline is fixed once, so early or unrelated wakeups only shorten
                        // the remaining wait, and the total stays at one minute.
                        long deadline = System.currentTimeMillis() + 60 * 1000;
                        long rest;
                        while (!done.get() && (rest = deadline - System.currentTimeMillis()) > 0) {
                            lock.wait(rest);
                        }
                    } catch (InterruptedException e) {
                        // Failures are collected per ticket; an interrupt stops the loop. All
                        // collected failures are thrown together after the loop.
                        Thread.currentThread().interrupt();
                        exceptions.add(new TaskExecutionException(e));
                        break;
                    }

                    // A timeout or a provider error skips only this ticket; the remaining tickets
                    // are still processed.
                    if (!done.get()) {
                        exceptions.add(new TaskExecutionException(new TimeoutException("No AI response within one minute")));
                        continue;
                    }

                    if (error.get() != null) {
                        exceptions.add(new TaskExecutionException(-1, error.get(), new IllegalArgumentException()));
                        continue;
                    }

                    String categorizedTo = response.get();

                    // Matches the reply to an entry. A label in angle brackets, such as
                    // "<Hardware>", matches the exact reply "Hardware" case-sensitively; otherwise
                    // the whole label is compared ignoring case. The value of the first matching
                    // entry is used.
                    Optional<String> categoryId = entries.stream()
                        .filter(e -> {
                            String label = e.getLabel();
                            if (label.startsWith("<") && label.endsWith(">")) {
                                String inner = label.substring(1, label.length() - 1);
                                if (inner.equals(categorizedTo)) {
                                    return true;
                                }
                            }
                            return label.equalsIgnoreCase(categorizedTo);
                        })
                        .map(DataEntry::getValue)
                        .findFirst();

                    if (categoryId.isEmpty()) {
                        exceptions.add(new TaskExecutionException(-1,
                                AIServerPlugin.MSG.getMsg("CategorizeAction.UnexpectedResponse", categorizedTo),
                                new IllegalArgumentException()));
                        continue;
                    }

                    try (WithAdditionalReaStepData x = WithAdditionalReaStepData.create(ReaStepVO.FIELD_TASKPLANNER_TASKID, taskId)) {
                        var ticketManipulator = TicketManager.getManipulator();
                        var ticketData = new MutableTicketData();

                        var editDataMap = new HashMap<String, String>();

                        // For the resource field the entry value is either a numeric
                        // resource-group ID or a group display name; both paths end in a group
                        // GUID.
                        if (filterType.equals(Tickets.FIELD_RESOURCE_GUID.getKey())) {
                            var ticket = TicketManager.getReaderForSystem().getTicket(currentTicketId);
                            if (ticket == null) {
                                exceptions.add(new IllegalArgumentException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("SetTicketFieldAction.TicketNotFound")));
                                continue;
                            }

                            String displayNameOfGroup = categoryId.get();
                            final GUID id;
                            // For example "12" is parsed to 12 and mapped through
                            // getResourceGroupUUID, while "Support" is looked up among resource
                            // groups by exact display name. Signed text such as "-3" takes the
                            // name path.
                            if (displayNameOfGroup.matches("\\d+")) {
                                id = HDUsersAndGroups.getResourceGroupUUID(Integer.parseInt(displayNameOfGroup));
                            } else {
                                id = UserGroupManager.getInstance().getGroups(HDUsersAndGroups.RESOURCE).stream()
                                        .filter(info -> displayNameOfGroup.equals(info.getDisplayName())).findFirst()
                                        .map(UserGroupInfo::getID).orElse(null);
                            }

                            if (id == null) {
                                exceptions.add(new IllegalArgumentException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("SetTicketFieldAction.ResourceNotFound")));
                                continue;
                            }

                            // continue skips the field update below, but the try-with-resources
                            // still closes the rea-step data block.
                            if (ticket.isDispatched()) {
                                // dispatched tickets are escalated instead of a simple field update
                                ticketManipulator.escalateTicket(currentTicketId, id, ReaStepTextVO.empty(), false);
                                continue;
                            }

                            // The value is serialized as SelectOption JSON with an empty label,
                            // the form the edit definition reads from editDataMap.
                            editDataMap.put(filterType, new Json().toJson(new SelectOption(id.toString(), "")));
                        } else {
                            editDataMap.put(filterType, new Json().toJson(new SelectOption(categoryId.get(), "")));
                        }

                        // Only definitions whose key equals filterType and that have an edit
                        // definition contribute; if none match, ticketData stays empty when
                        // updateTicketData is called.
                        var extensions = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
                        for (TicketFieldDefinition definition : extensions) {
                            if (definition.getKey().equals(filterType) && definition.getEditDefinition() != null) {
                                definition.getEditDefinition().updateTicketData(ticketData, editDataMap);
                            }
                        }

                        ticketManipulator.updateTicketData(currentTicketId, ticketData);
                    }
                } catch (Exception e) {
                    // Any other failure for this ticket, including ticket lookup or update, is
                    // wrapped and collected, and the loop moves to the next ticket.
                    exceptions.add(new TaskExecutionException(e, TaskPlannerCodes.GenericExecutionError));
                }
            }

            // Progress reaches 100 only when every ticket succeeded; otherwise all failures are
            // thrown as one combined exception.
            if (exceptions.size() > 0) {
                throw HDTaskPlannerUtils.combinedException(exceptions);
            }

            setProgress(100);
        }
    }

    /**
     * Builds the prompt for the AI model.
     *
     * @param prettyCategories formatted string of available categories
     * @return the complete prompt string
     */
    protected String buildPrompt(String prettyCategories) {
        // The reply must be only the group name, because handle compares it directly against entry
        // labels. The final line leads into the text that handle appends right after it.
        return "I have the following groups (separated by semi-colons, optionally I will give extra information in parentheses):\n\n"
                + prettyCategories
                + "\n\n. I will provide text for you and I want you to determine the most fitting group. " + this.prompt
                + "\n\nPlease respond without any other comments, reply ONLY with the name of the group that fits best - do NOT include a period at the end of your reply. Do NOT translate or explain the name."
                + "\n######\nOK, here is the text to categorize:\n\n";
    }
}
