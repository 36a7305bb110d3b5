/*
 * Builds the task planner form for an AI categorize action, checks and summarizes saved settings,
 * and turns them into a CategorizeAction. buildInformation assembles the form fields and also
 * refills the instance's lists of selectable keys and names for each supported ticket field.
 * createInstanceFrom calls buildInformation again, then picks the pair of lists that matches the
 * chosen field and hands it to the action. Both methods are synchronized because they write and
 * read those shared lists. When no AI provider is configured, the form holds only a hint and a
 * configuration link, and only supporter accounts are offered the action.
 */
package com.inet.plugin.ai.server.taskplanner.action.categorizeaction;

import com.inet.config.ConfigValue;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.taskplanner.server.FilterableFieldListGenerator;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.structure.AIConnectionStore;
import com.inet.plugin.ai.structure.AIConfigKeys;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.LinkField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory to execute the "Categorize" action in the task planner.
 */
public class CategorizeActionFactory extends ResultActionFactory<CategorizeAction> {

    private static final ConfigValue<String> aiConfigValue = new ConfigValue<>(AIConfigKeys.PROVIDERS_KEY);
    /**
     * Source of provider property maps. The form reads each map's "displayname" entry, and an
     * empty list switches the form to the hint fields. Every created action also receives this
     * store.
     */
    private final AIConnectionStore aiProviders;

    // keys and names of the selectable values, filled when the information is built
    private ArrayList<DataEntry> categoryKeys;
    /**
     * Each name list is built one element per key from the matching key list, so keys and names
     * line up by index. Both are replaced on every buildInformation call, so these initial empty
     * lists matter only before the first call, and the key lists stay null until then.
     */
    private ArrayList<String> categoryNames = new ArrayList<>();
    private ArrayList<DataEntry> itilKeys;
    private ArrayList<String> itilNames = new ArrayList<>();
    private ArrayList<DataEntry> classificationKeys;
    private ArrayList<String> classificationNames = new ArrayList<>();
    private ArrayList<DataEntry> priorityKeys;
    private ArrayList<String> priorityNames = new ArrayList<>();
    private ArrayList<DataEntry> resourceKeys;
    private ArrayList<String> resourceNames = new ArrayList<>();

    /**
     * Creates the factory.
     *
     * @param aiProviders the provider to see AI keys available
     */
    public CategorizeActionFactory(AIConnectionStore aiProviders) {
        // "result.aicategorize" is the extension name handed to the base factory.
        super("result.aicategorize");
        this.aiProviders = aiProviders;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ResultFlavor> getSupportedFlavors(ResultActionDefinition definition) {
        // Declares the single flavor ResultFlavor.NONE for every definition, whatever its content.
        return Arrays.asList(ResultFlavor.NONE);
    }

    /**
     * Get the field list generator instance.
     *
     * @return the generator
     */
    public FilterableFieldListGenerator getFieldListGenerator() {
        return FilterableFieldListGenerator.getInstance();
    }

    /**
     * Build the information of the action.
     *
     * @param jobId the GUID of the job
     * @return the built information
     */
    public synchronized ResultActionInfo buildInformation(@Nullable GUID jobId) {
        // Fetched once here and used for both the connection options and their default; addFields
        // queries the store again on its own.
        ArrayList<HashMap<String, String>> allAIProviderProps = aiProviders.getAllAIProviderProps();

        final String category = AIServerPlugin.MSG.getMsg("GPTCategorizeActionCategory");
        final String name = AIServerPlugin.MSG.getMsg("GPTCategorizeActionCategoryDesc");
        final URL icon = getClass().getResource("/com/inet/plugin/ai/taskplanner/action/categorizeaction/hd_ai_sort_32.png");
        final String key = "taskplanner.action.aicategorize";
        List<Field> fields = new ArrayList<Field>();
        TextField ticketID = new TextField("Ticket ID", AIServerPlugin.MSG.getMsg("TicketIDLabel"));
        // The property key "Ticket ID" is shared with checkTicketId, buildSummary and createInstanceFrom
        // and must stay identical in all of them.
        HDPlaceholders.setPlaceholderDynamicallyForTextFieldInAction(jobId, ticketID);

        fields.add(ticketID);
        ArrayList<LocalizedKey> options = new ArrayList<>();
        // Options follow the ticket field definitions in ascending getPriority order. Only the
        // five keys below add an option, so a field with no registered definition gets no option,
        // and other keys fall through the empty default.
        List<TicketFieldDefinition> ticketFieldDefinitionList = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
        Collections.sort(ticketFieldDefinitionList, Comparator.comparingInt(TicketFieldDefinition::getPriority));
        for (TicketFieldDefinition ticketFieldDefinition : ticketFieldDefinitionList) {
            switch (ticketFieldDefinition.getKey()) {
                case "categoryid":
                    options.add(new LocalizedKey("FilterTypeCategory", Tickets.FIELD_CATEGORY_ID.getLabel()));
                    break;
                case "classificationid":
                    options.add(new LocalizedKey("FilterTypeClassification", Tickets.FIELD_CLASSIFICATION_ID.getLabel()));
                    break;
                case "itilid":
                    options.add(new LocalizedKey("FilterTypeITIL", Tickets.FIELD_ITIL_ID.getLabel()));
                    break;
                case "resourceid":
                    options.add(new LocalizedKey("FilterTypeResource", Tickets.FIELD_RESOURCE_GUID.getLabel()));
                    break;
                case "priorityid":
                    options.add(new LocalizedKey("FilterTypePriority", Tickets.FIELD_PRIORITY_ID.getLabel()));
                    break;
                default:
            }
        }
        SelectField fieldToChange = new SelectField("fieldToChange", AIServerPlugin.MSG.getMsg("fieldChange"), options);
        // The option keys such as "FilterTypeCategory" are what gets stored under "fieldToChange".
        // createInstanceFrom switches on them, and buildSummary uses them as message keys.
        fieldToChange.setValue("FilterTypeCategory");
        fields.add(fieldToChange);

        // Each provider map becomes one option whose key and label are both its display name.
        ArrayList<LocalizedKey> collect = allAIProviderProps.stream()
                                                            .map(map -> new LocalizedKey(map.get("displayname"), map.get("displayname")))
                                                            .collect(Collectors.toCollection(ArrayList::new));
        SelectField aiConnection = new SelectField("AI_CONNECTION", AIServerPlugin.MSG.getMsg("aiprovider"), collect);
        // This defaults to the first provider's display name, or null when none is configured. The
        // display name serves as both the stored key and the label, so createInstanceFrom receives a
        // display name.
        aiConnection.setValue(allAIProviderProps.stream().findFirst().map(map -> map.get("displayname")).orElse(null));
        fields.add(aiConnection);

        FilterableFieldListGenerator fleg = getFieldListGenerator();

        // Category names are left blank, one empty string per key, so three category keys give
        // ["", "", ""].
        categoryKeys = fleg.getCategoryKeys();
        categoryNames = categoryKeys.stream()
                                    .map(el -> "")
                                    .collect(Collectors.toCollection(ArrayList::new));

        itilKeys = fleg.getItilKeys();
        ItilManager itilManager = ItilManager.getInstance();

        // Each ITIL key value is parsed with Integer.valueOf and looked up in the manager, and the
        // entry's info text becomes the name. A value that is not a whole number throws
        // NumberFormatException here.
        itilNames = itilKeys.stream()
                            .map(el -> itilManager.get(Integer.valueOf(el.getValue())).getInfo())
                            .collect(Collectors.toCollection(ArrayList::new));

        classificationKeys = fleg.getClassificationKeys();
        ClassificationManager classificationManager = ClassificationManager.getInstance();
        // Classification names are resolved the same way as the ITIL names, through their integer
        // key value and the entry's info text.
        classificationNames = classificationKeys.stream()
                                                .map(el -> classificationManager.get(Integer.valueOf(el.getValue())).getInfo())
                                                .collect(Collectors.toCollection(ArrayList::new));

        priorityKeys = fleg.getPriorityKeys();
        // Every priority gets the literal name "Priority", so four priority keys give four
        // identical names.
        priorityNames = priorityKeys.stream()
                                   .map(el -> "Priority")
                                   .collect(Collectors.toCollection(ArrayList::new));

        // Resource names are blank strings, one per key, like the category names.
        resourceKeys = fleg.getResourceKeys(false, false);
        resourceNames = resourceKeys.stream()
                                    .map(el -> "")
                                    .collect(Collectors.toCollection(ArrayList::new));

        //notes to provide context for the categorization
        TextAreaField tipsToCategorizeByField = new TextAreaField("PROPERTY_TIPS_TO_CATEGORIZE_BY",
                                                                  AIServerPlugin.MSG.getMsg("categorizeaction.tipstocategorizeby"));
        // Pre-filled with a localized default text, which the user may edit or clear.
        tipsToCategorizeByField.setValue(AIServerPlugin.MSG.getMsg("categorizeaction.tipstocategorizeby.default"));

        fields.add(tipsToCategorizeByField);

        //the text the AI uses to choose the right value
        TextAreaField aiPromptField = new TextAreaField("PROPERTY_TEXT_TO_CATEGORIZE_BY",
                                                        AIServerPlugin.MSG.getMsg("categorizeaction.texttocategorizeby"));
        // The prompt defaults to the placeholder text "{ticket.inquirytext}", stored as typed in
        // the property.
        aiPromptField.setValue("{ticket.inquirytext}");
        fields.add(aiPromptField);

        List<Field> fields2 = new ArrayList<>();
        // fields2 ends up holding either every field built above or only the hint and link,
        // depending on whether any provider exists.
        addFields(fields2, fields);

        List<String> modulesDeps = new ArrayList<>();
        // Declares a dependency on the "jobresult" module, passed along with the action
        // information.
        modulesDeps.add("jobresult");

        return new ResultActionInfo(getExtensionName(), category, name, icon, key, fields2, modulesDeps);
    }

    /**
     * Check if the ticket ID is valid.
     *
     * @param definition the definition of the action
     * @param jobId the GUID of the job
     * @throws ValidationException If the ticket ID is missing or empty.
     */
    protected void checkTicketId(@Nonnull ResultActionDefinition definition, @Nullable GUID jobId)
            throws ValidationException {

        final Map<String, String> properties = definition.getProperties();
        // A missing or empty value fails validation. A value of only spaces is not empty and
        // passes.
        if (properties.get("Ticket ID") == null || properties.get("Ticket ID").isEmpty()) {
            final String message = AIServerPlugin.MSG.getMsg("ErrorNoTicketEmpty");
            throw new ValidationException(message);
        }
    }

    /**
     * Build the summary.
     *
     * @param definition the definition of the action
     * @return the built summary
     */
    public SummaryInfo buildSummary(@Nonnull ResultActionDefinition definition) {
        List<SummaryEntry> entries = new ArrayList<>();
        String ticketIDString = definition.getProperty("Ticket ID");
        String localizedFieldType = definition.getProperty("fieldToChange");
        // The stored option key doubles as the message key for the label, so "FilterTypeITIL" is
        // shown as its localized text.
        String uiFieldType = AIServerPlugin.MSG.getMsg(localizedFieldType);
        // The summary line names the field being changed and the raw ticket ID text as the user
        // entered it.
        entries.add(new SummaryEntry(AIServerPlugin.MSG.getMsg("Categorize", uiFieldType),
                                     AIServerPlugin.MSG.getMsg("GPTCategorizeAction.Summary", uiFieldType, ticketIDString)));

        return new SummaryInfo(entries);
    }

    /**
     * Creates an instance of the action.
     *
     * @param definition the definition of the action
     * @param jobId the GUID of the job
     * @return the created action
     */
    @Override
    protected synchronized CategorizeAction createInstanceFrom(ResultActionDefinition definition, GUID jobId) {
        final String ticketIDString = definition.getProperty("Ticket ID");
        // Rejects any value that still contains the literal text "Ticket ID". For example,
        // "{Ticket ID}" fails here with an IllegalArgumentException rather than a
        // ValidationException.
        if (ticketIDString != null && ticketIDString.contains("Ticket ID")) {
            final String message = AIServerPlugin.MSG.getMsg("ErrorNoTicketIDPlaceholder");
            throw new IllegalArgumentException(message);
        }
        String fieldToChange = definition.getProperty("fieldToChange");
        String aiPrompt = definition.getProperty("PROPERTY_TEXT_TO_CATEGORIZE_BY");
        String tipsToCategorizeBy = definition.getProperty("PROPERTY_TIPS_TO_CATEGORIZE_BY");
        String aiProvider = definition.getProperty("AI_CONNECTION");

        // The lists read below are filled by buildInformation on this instance, rebuilt here so
        // that they hold the current values.
        buildInformation(jobId);
        // If the stored field matches none of the cases, keys stays null and names stays an empty
        // list.
        ArrayList<DataEntry> keys = null;
        ArrayList<String> names = new ArrayList<>();
        // The value must equal one of the five option keys built in buildInformation for a list
        // pair to be chosen.
        switch(fieldToChange) {
            case "FilterTypeCategory" -> {
                keys = categoryKeys;
                names = categoryNames;
            }
            case "FilterTypeClassification" -> {
                keys = classificationKeys;
                names = classificationNames;
            }
            case "FilterTypeITIL" -> {
                keys = itilKeys;
                names = itilNames;
            }
            case "FilterTypeResource" -> {
                keys = resourceKeys;
                names = resourceNames;
            }
            case "FilterTypePriority" -> {
                keys = priorityKeys;
                names = priorityNames;
            }
        }

        // A missing ticket ID is parsed as an empty string.
        List<Integer> ticketIDs = HDPlaceholderUtils.getTicketIds(Objects.requireNonNullElse(ticketIDString, ""));
        // Null keys are replaced by an empty list. The name lists are built fresh on each
        // buildInformation call, so a later rebuild replaces the factory's fields and leaves the
        // name lists already given to this action as they are.
        return new CategorizeAction(ticketIDs, fieldToChange, aiPrompt, tipsToCategorizeBy, Objects.requireNonNullElse(keys, new ArrayList<>()), names, jobId, aiProvider, aiProviders);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable() {
        // With no current user account, for example outside a user session, the action is
        // unavailable.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        return currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount);
    }

    /**
     * Add the fields to the provided list depending on whether an AI provider is configured.
     *
     * @param list        The list to add the fields to.
     * @param gptJobsList The list of the fields of the job.
     */
    private void addFields(List<Field> list, List<Field> gptJobsList) {
        // An empty provider list means the user has nothing to choose from, so the form fields are
        // swapped for guidance on configuring a provider.
        if (aiProviders.getAllAIProviderProps().isEmpty()) {
            addApiKeyMissingFields(list);
        } else {
            list.addAll(gptJobsList);
        }
    }

    /**
     * Add the fields that are required if no AI provider is configured.
     *
     * @param fields The list of fields to add to.
     */
    private static void addApiKeyMissingFields(List<Field> fields) {
        fields.add(new LabelField("desclabel2", "",
                                  AIServerPlugin.MSG.getMsg("gptjob.apikeymissing")));
        // The relative path to the provider configuration dialog is joined directly to the root
        // URL with no separator added. Without a root URL, "../" is put in front instead.
        String link = "configmanager/page/configuration.server/dialog/category.ai.providers";
        String rootURL = SessionStore.getRootURL();
        if (rootURL != null) {
            link = rootURL + link;
        } else {
            link = "../" + link;
        }
        fields.add(new LinkField("desclabelconfiglink",
                                 AIServerPlugin.MSG.getMsg("gptjob.apikeymissing.hint"), link,
                                 AIServerPlugin.MSG.getMsg("gptjob.apikeymissing.hint.link")));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary(@Nonnull AbstractDefinition definition) {
        // The cast throws ClassCastException for any definition that is not a
        // ResultActionDefinition. The same holds for the other overrides below.
        return buildSummary((ResultActionDefinition) definition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CategorizeAction createInstanceFrom(AbstractDefinition definition, GUID jobId) {
        // Forwards to the synchronized overload, so list rebuilding and selection happen under the
        // factory's lock.
        return createInstanceFrom((ResultActionDefinition) definition, jobId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validate(@Nonnull AbstractDefinition definition, @Nullable GUID jobId) throws ValidationException {
        // Validation checks only the ticket ID. The field choice, provider and texts are not
        // checked here.
        checkTicketId((ResultActionDefinition) definition, jobId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractInfo getInformation(@Nullable GUID jobId) {
        // Every request rebuilds the form and refreshes the shared key and name lists.
        return buildInformation(jobId);
    }
}
