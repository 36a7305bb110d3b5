/*
 * Defines the task planner action for AI-based ticket field assignment: it builds the
 * configuration form, validates and summarizes a saved definition, and turns it into a
 * CategorizeAction. getInformation builds the form, with a field selector limited to five known
 * ticket field keys and a provider selector filled from the injected AIProviderRegistry. When the
 * registry has no providers, a hint and a link to the provider settings replace the form.
 * createInstanceFrom reads the saved properties, fetches key and label lists for the chosen field,
 * parses the ticket ID and hands everything, with the registry, to the new action. The property
 * names "Ticket ID", "fieldToChange", "AI_CONNECTION" and the two PROPERTY_ keys tie the form,
 * validation, summary and instance creation together.
 */
package com.inet.plugin.ai.taskplanner.action.categorizeaction;

import static com.inet.helpdesk.usersandgroups.HDUsersAndGroups.isSupporter;
import static com.inet.plugin.ai.AIServerPlugin.MSG;
import static com.inet.taskplanner.server.api.result.ResultFlavor.NONE;

import com.inet.config.ConfigValue;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.taskplanner.server.FilterableFieldListGenerator;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ai.structure.AIProvider;
import com.inet.plugin.ai.structure.AIProviderRegistry;
import com.inet.plugin.ai.structure.AIProviderStructure;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Task planner action that has an AI provider pick a new value for one ticket field (category,
 * classification, priority, resource or ITIL) of a single ticket. The key and label lists are
 * filled as a side effect of getInformation, while createInstanceFrom builds its own lists from
 * the current field data.
 */
public class CategorizeActionFactory extends ResultActionFactory<CategorizeAction> {
    
    private final static ConfigValue<String> CONFIG_VALUE = new ConfigValue(AIProviderStructure.PROVIDERS_KEY);
    
    private final AIProviderRegistry providerStore;
    
    /**
     * Each key list below is paired by index with the label list after it, so both must keep the
     * same length and order.
     */
    private ArrayList<DataEntry> categoryKeys;
    
    private ArrayList<String> categoryLabels = new ArrayList<>();
    
    private ArrayList<DataEntry> itilKeys;
    
    private ArrayList<String> itilLabels = new ArrayList<>();
    
    private ArrayList<DataEntry> classificationKeys;
    
    private ArrayList<String> classificationLabels = new ArrayList<>();

    private ArrayList<DataEntry> priorityKeys;

    private ArrayList<String> priorityLabels = new ArrayList<>();

    private ArrayList<DataEntry> resourceKeys;

    private ArrayList<String> resourceLabels = new ArrayList<>();

    
    /**
     * The registry is kept for the lifetime of the factory; getInformation and addCategorizeFields
     * query it on every call, and each created action receives the same instance.
     */
    public CategorizeActionFactory(AIProviderRegistry providerStore) {
        super("result.aicategorize");
        this.providerStore = providerStore;
    }
    
    @Override
    public List<ResultFlavor> getSupportedFlavors(ResultActionDefinition resultActionDefinition) {
        return Arrays.asList(NONE);
    }

    /**
     * Both getInformation and createInstanceFrom obtain their key lists through this method, so
     * they share one generator instance.
     */
    public FilterableFieldListGenerator getFieldListGenerator() {
        return FilterableFieldListGenerator.getInstance();
    }

    @Override
    public ResultActionInfo getInformation(@Nullable GUID guid) {
        ArrayList<AIProvider> aiProviders = providerStore.getProviders();
        
        String name = MSG.getMsg("GPTCategorizeActionCategory");
        String description = MSG.getMsg("GPTCategorizeActionCategoryDesc");
        URL imageURL = getClass().getResource("/com/inet/plugin/ai/taskplanner/action/categorizeaction/hd_ai_sort_32.png");
        String imageCategory = "taskplanner.action.aicategorize";

        // data
        List<Field> base = new ArrayList<>();
        List<Field> configFields = new ArrayList<>();
        
        TextField categorizeItem = new TextField("Ticket ID", MSG.getMsg("TicketIDLabel"));
        // The placeholder depends on the task given by guid, which may be null when no task exists
        // yet.
        HDPlaceholders.setPlaceholderDynamicallyForTextFieldInAction(guid, categorizeItem);
        base.add(categorizeItem);

        ArrayList<LocalizedKey> selectableValues = new ArrayList<>();
        List<TicketFieldDefinition> definitions = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
        // Sorting by definition priority fixes the order in which the selectable fields appear in
        // the dropdown.
        Collections.sort(definitions, Comparator.comparingInt(TicketFieldDefinition::getPriority) );
        for (TicketFieldDefinition definition : definitions) {
            String field = definition.getKey();
            // Only these five field keys become options; any other definition is skipped, and a
            // key that is not registered yields no option.
            switch (field) {
                case "itilid":
                    selectableValues.add(new LocalizedKey("FilterTypeITIL", Tickets.FIELD_ITIL_ID.getLabel()));
                    break;
                case "categoryid":
                    selectableValues.add(new LocalizedKey("FilterTypeCategory", Tickets.FIELD_CATEGORY_ID.getLabel()));
                    break;
                case "classificationid":
                    selectableValues.add(new LocalizedKey("FilterTypeClassification", Tickets.FIELD_CLASSIFICATION_ID.getLabel()));
                    break;
                case "priorityid":
                    selectableValues.add(new LocalizedKey("FilterTypePriority", Tickets.FIELD_PRIORITY_ID.getLabel()));
                    break;
                case "resourceid":
                    selectableValues.add(new LocalizedKey("FilterTypeResource", Tickets.FIELD_RESOURCE_GUID.getLabel()));
                    break;
            }
        }
        SelectField<String> fieldToEdit  = new SelectField<String>("fieldToChange", MSG.getMsg("fieldChange"), selectableValues);
        // The default must be one of the LocalizedKey keys above, because the stored value is the
        // key that createInstanceFrom switches on and getSummary translates.
        fieldToEdit.setValue("FilterTypeCategory");
        base.add(fieldToEdit);
        
        // Key and label are both the display name, so AI_CONNECTION stores the display name, and
        // that name is what CategorizeAction later receives to look up the provider.
        ArrayList<LocalizedKey> providerKeys = aiProviders.stream().map(p -> new LocalizedKey(p.getDisplayName(), p.getDisplayName())).collect(Collectors.toCollection(ArrayList::new));
        SelectField<String> aiProviderKeys = new SelectField<String>("AI_CONNECTION", MSG.getMsg("aiprovider"), providerKeys);
        // The first provider becomes the default; with an empty registry the value is null, but
        // then the form is replaced anyway.
        aiProviderKeys.setValue(aiProviders.stream().findFirst().map(AIProvider::getDisplayName).orElse(null));
        base.add(aiProviderKeys);
        
        FilterableFieldListGenerator generator = getFieldListGenerator();
        categoryKeys = generator.getCategoryKeys();
        // Category and resource entries get one empty label per key; for three keys the list is
        // three empty strings.
        categoryLabels = categoryKeys.stream().map(key -> "").collect(Collectors.toCollection(ArrayList::new));
        itilKeys = generator.getItilKeys();
        ItilManager itilManager = ItilManager.getInstance();
        // Each DataEntry value is parsed as an integer ID to look up the ITIL entry; a non-numeric
        // value makes Integer.valueOf throw NumberFormatException.
        itilLabels = itilKeys.stream().map(value -> itilManager.get(Integer.valueOf(value.getValue())).getInfo()).collect(Collectors.toCollection(ArrayList::new));
        classificationKeys = generator.getClassificationKeys();
        ClassificationManager classificationManager = ClassificationManager.getInstance();
        classificationLabels = classificationKeys.stream().map(value -> classificationManager.get(Integer.valueOf(value.getValue())).getInfo()).collect(Collectors.toCollection(ArrayList::new));
        priorityKeys = generator.getPriorityKeys();
        //map all to priority
        priorityLabels = priorityKeys.stream().map(value -> "Priority").collect(Collectors.toCollection(ArrayList::new));
        resourceKeys = generator.getResourceKeys(false, false);
        resourceLabels = resourceKeys.stream().map(key -> "").collect(Collectors.toCollection(ArrayList::new));

        TextAreaField<String> description1 = new TextAreaField<String>("PROPERTY_TIPS_TO_CATEGORIZE_BY", MSG.getMsg("categorizeaction.tipstocategorizeby"));
        description1.setValue(MSG.getMsg("categorizeaction.tipstocategorizeby.default"));
        base.add(description1);

        TextAreaField<String> text = new TextAreaField<>("PROPERTY_TEXT_TO_CATEGORIZE_BY", MSG.getMsg("categorizeaction.texttocategorizeby"));
        // The default is a placeholder expression, not literal text.
        text.setValue("{ticket.inquirytext}");
        base.add(text);
        
        // The base list is only copied into configFields when at least one provider exists.
        addCategorizeFields(configFields, base);
        return new ResultActionInfo(getExtensionName(), name, description, imageURL, imageCategory, configFields);
    }

    @Override
    protected void validate(@Nonnull ResultActionDefinition abstractDefinition, @Nullable GUID guid) throws ValidationException {
        Map<String, String> properties = abstractDefinition.getProperties();
        // Only the ticket ID is checked; a missing or empty value fails, while a whitespace-only
        // value passes here and fails later at parseInt.
        if (properties.get("Ticket ID") == null || properties.get("Ticket ID").isEmpty()) {
            throw new ValidationException(MSG.getMsg("ErrorNoTicketEmpty"));
        }
    }

    @Override
    public SummaryInfo getSummary(@Nonnull ResultActionDefinition definition) {
        List<SummaryEntry> entries = new ArrayList<>();
        String ticketID = definition.getProperty("Ticket ID");
        String field = definition.getProperty("fieldToChange");
        // The stored key, such as FilterTypeCategory, is passed through MSG to get a readable
        // field name for the title and the text.
        String translatedField = MSG.getMsg(field);
        entries.add(new SummaryEntry(MSG.getMsg("Categorize", translatedField), MSG.getMsg("GPTCategorizeAction.Summary", translatedField, ticketID)));
        return new SummaryInfo(entries);
    }

    @Override
    protected CategorizeAction createInstanceFrom(ResultActionDefinition abstractDefinition, GUID guid) {
        String ticketID = abstractDefinition.getProperty("Ticket ID");

        // An ID that still contains the literal text {Ticket ID} is rejected before any lists are
        // fetched or parsing happens.
        if (ticketID != null && ticketID.contains("{Ticket ID}")) {
            throw new IllegalArgumentException(MSG.getMsg("ErrorNoTicketIDPlaceholder"));
        }

        String toSortBy = abstractDefinition.getProperty("fieldToChange");
        String description = abstractDefinition.getProperty("PROPERTY_TEXT_TO_CATEGORIZE_BY");
        String tipsToCategorizeBy = abstractDefinition.getProperty("PROPERTY_TIPS_TO_CATEGORIZE_BY");
        String aiProvider = abstractDefinition.getProperty("AI_CONNECTION");

        // If toSortBy matches no case, keys stays null and labels stays an empty list, and both
        // are passed on like that.
        ArrayList<DataEntry> keys = null;
        ArrayList<String> labels = new ArrayList<>();
        FilterableFieldListGenerator generator = getFieldListGenerator();
        switch (toSortBy) {
            case "FilterTypeCategory":
                keys = generator.getCategoryKeys();
                labels = keys.stream().map(key -> "").collect(Collectors.toCollection(ArrayList::new));
                break;
            case "FilterTypeClassification":
                keys = generator.getClassificationKeys();
                // Unlike getInformation, the labels are rebuilt here from current manager data, so
                // the instance does not depend on any earlier getInformation call.
                labels = keys.stream().map(value -> ClassificationManager.getInstance().get(Integer.valueOf(value.getValue())).getInfo()).collect(Collectors.toCollection(ArrayList::new));
                break;
            case "FilterTypePriority":
                keys = generator.getPriorityKeys();
                // Every priority key gets the same label, "Priority", one per key.
                labels = keys.stream().map(value -> "Priority").collect(Collectors.toCollection(ArrayList::new));
                break;
            case "FilterTypeResource":
                keys = generator.getResourceKeys(false, false);
                labels = keys.stream().map(key -> "").collect(Collectors.toCollection(ArrayList::new));
                break;
            case "FilterTypeITIL":
                keys = generator.getItilKeys();
                labels = keys.stream().map(value -> ItilManager.getInstance().get(Integer.valueOf(value.getValue())).getInfo()).collect(Collectors.toCollection(ArrayList::new));
                break;
        }
        
        // The ID must be a plain decimal integer such as "42"; anything else throws
        // NumberFormatException, which happens only after the key lists were fetched.
        int tID = Integer.parseInt(ticketID);
        
        return new CategorizeAction(tID, toSortBy, description, tipsToCategorizeBy, keys, labels, guid, aiProvider, providerStore);
    }

    @Override
    public boolean isAvailable() {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // With no current user account, for example outside a user session, the action is reported
        // as unavailable.
        return currentUserAccount != null && isSupporter(currentUserAccount);
    }

    private void addCategorizeFields(List<Field> configFields, List<Field> base) {
        // With no providers, the configured fields are dropped and only the hint label and
        // settings link are offered.
        if (providerStore.getProviders().isEmpty()) {
            addMissingApiKeyFields(configFields);
        } else {
            configFields.addAll(base);
        }
    }
    
    private static void addMissingApiKeyFields(List<Field> configFields) {
        configFields.add(new LabelField("desclabel2", "", MSG.getMsg("gptjob.apikeymissing")));
        String urlConfig = "configmanager/page/configuration.server/dialog/category.aiprovider"; //NON-NLS
        // The root URL is concatenated without an added separator, so its own trailing form
        // decides the final link; without a root URL the link is made relative by a "../" prefix.
        String rootURL = SessionStore.getRootURL();
        if (rootURL != null) {
            urlConfig = rootURL + urlConfig;
        } else {
            urlConfig = "../" + urlConfig;
        }
        configFields.add(new LinkField("desclabelconfiglink", MSG.getMsg("gptjob.apikeymissing.hint"), urlConfig, MSG.getMsg("gptjob.apikeymissing.hint.link")));
    }
}
