/*
 * Registers the categorization action with the task planner. It builds the job form, validates and
 * summarizes saved settings, and creates CategorizeAction instances. createInformation both builds
 * the form fields and refills the value and extra lists for the five supported ticket fields.
 * createAction calls it again, then passes the pair of lists for the chosen field to the new
 * action. Both methods are synchronized on the factory, so one thread cannot replace the shared
 * lists while another is selecting from them. The form fields appear only when an API key is
 * configured; otherwise ApiKeyFields supplies a notice.
 */
package com.inet.plugin.chatgpt.taskplanner.action.categorizeaction;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.taskplanner.server.FilterableFieldListGenerator;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.chatgpt.ChatGPTServerPlugin;
import com.inet.plugin.chatgpt.communicator.CompletionClient;
import com.inet.plugin.chatgpt.taskplanner.ApiKeyFields;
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
 * Defines the properties of the ChatGPT categorization action
 */
public class CategorizeActionFactory extends ResultActionFactory<CategorizeAction>
{

  /**
   * The entry and extra lists are filled by createInformation and read by createAction, which
   * rebuilds them before each action.
   */
  private CompletionClient communicator;
  private ArrayList<DataEntry> categoryEntries;
  /**
   * Each extras list holds one string per entry at the same index, as CategorizeAction requires.
   */
  private ArrayList<String> categoryExtras = new ArrayList<>();
  private ArrayList<DataEntry> itilEntries;
  private ArrayList<String> itilExtras = new ArrayList<>();
  private ArrayList<DataEntry> classificationEntries;
  private ArrayList<String> classificationExtras = new ArrayList<>();
  private ArrayList<DataEntry> priorityEntries;
  private ArrayList<String> priorityExtras = new ArrayList<>();
  private ArrayList<DataEntry> resourceEntries;
  private ArrayList<String> resourceExtras = new ArrayList<>();


  public CategorizeActionFactory( CompletionClient aCompletionClient )
  {
    super("result.gptcategorize");
    communicator = aCompletionClient;
  }

  /**
   * handle writes to the ticket directly and never fills the result list, so only the NONE flavor
   * is offered.
   */
  @Override
  public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition )
  {
    return Arrays.asList( ResultFlavor.NONE );
  }

  public FilterableFieldListGenerator getFilterGenerator()
  {
    return FilterableFieldListGenerator.getInstance();
  }

  /**
   * Create the form input elements for defining the ChatGPT job controlled categorization.
   *
   * @param group the client group if available
   * @return A set of fields for the job definition
   */
  public synchronized ResultActionInfo createInformation( @Nullable GUID group )
  {
    final String category = ChatGPTServerPlugin.MSG.getMsg( "GPTCategorizeActionCategory" );
    final String description = ChatGPTServerPlugin.MSG.getMsg( "GPTCategorizeActionCategoryDesc" );
    URL icon = this.getClass().getResource( "/com/inet/plugin/chatgpt/taskplanner/action/categorizeaction/hd_ai_sort_32.png" );
    String feature = "taskplanner.action.gptcategorize";
    List<Field> definitionFields = new ArrayList<>();

    // The "Ticket ID" key is also read by validateTicketId, createSummary and createAction, so all
    // of them must use the same string.
    TextField ticketIdEntry = new TextField( "Ticket ID", ChatGPTServerPlugin.MSG.getMsg( "TicketIDLabel" ) );
    HDPlaceholders.setPlaceholderDynamicallyForTextFieldInAction( group, ticketIdEntry );
    definitionFields.add( ticketIdEntry );

    ArrayList<LocalizedKey> fields = new ArrayList<>();
    List<TicketFieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
    // Sorting by priority sets the order of the options in the selection. Only the five keys
    // handled below get an option, named with the filter-type keys that CategorizeAction
    // translates back.
    Collections.sort( fieldDefinitions, Comparator.comparingInt( TicketFieldDefinition::getPriority ) );
    for ( TicketFieldDefinition info : fieldDefinitions )
    {
      switch ( info.getKey() )
      {
        case "categoryid":
          fields.add( new LocalizedKey( "FilterTypeCategory", Tickets.FIELD_CATEGORY_ID.getLabel() ) );
          break;
        case "classificationid":
          fields.add( new LocalizedKey( "FilterTypeClassification", Tickets.FIELD_CLASSIFICATION_ID.getLabel() ) );
          break;
        case "resourceid":
          fields.add( new LocalizedKey( "FilterTypeResource", Tickets.FIELD_RESOURCE_GUID.getLabel() ) );
          break;
        case "itilid":
          fields.add( new LocalizedKey( "FilterTypeITIL", Tickets.FIELD_ITIL_ID.getLabel() ) );
          break;
          case "priorityid":
          fields.add( new LocalizedKey( "FilterTypePriority", Tickets.FIELD_PRIORITY_ID.getLabel() ) );
          break;
          default:
            break;
      }
    }


    SelectField filterType = new SelectField( "fieldToChange", ChatGPTServerPlugin.MSG.getMsg( "fieldChange" ), fields );
    // Category is preselected. createAction matches the stored value against the same keys.
    filterType.setValue( "FilterTypeCategory" );
    definitionFields.add( filterType );

    // pre-generate arrays of possible values (labels and extras)
    FilterableFieldListGenerator generator = getFilterGenerator();
    categoryEntries = generator.getCategoryKeys();
    // Extra texts per field: category and resource get an empty string, so only their labels reach
    // the prompt.
    categoryExtras = categoryEntries.stream().map( e ->
    {
      return "";
    } ).collect( Collectors.toCollection( ArrayList::new ) );

    itilEntries = generator.getItilKeys();
    final ItilManager im = ItilManager.getInstance();
    itilExtras = itilEntries.stream().map( e ->
    {
      // ITIL and classification values must be numeric strings. Each one is looked up in its
      // manager, and its info text becomes the extra.
      return im.get( Integer.valueOf( e.getValue() ) ).getInfo();
    } ).collect( Collectors.toCollection( ArrayList::new ) );;

    classificationEntries = generator.getClassificationKeys();
    final ClassificationManager cm = ClassificationManager.getInstance();
    classificationExtras = classificationEntries.stream().map( e ->
    {
      return cm.get( Integer.valueOf( e.getValue() ) ).getInfo();
    } ).collect( Collectors.toCollection( ArrayList::new ) );

    priorityEntries = generator.getPriorityKeys();
    priorityExtras = priorityEntries.stream().map( e ->
    {
      // Every priority gets the constant extra "Priority", so an option reads e.g. "High
      // (Priority)".
      return "Priority";
    } ).collect( Collectors.toCollection( ArrayList::new ) );

    resourceEntries = generator.getResourceKeys(false);
    resourceExtras = resourceEntries.stream().map( e ->
    {
      return "";
    } ).collect( Collectors.toCollection( ArrayList::new ) );

    // hints for the categorization
    TextAreaField smallFields = new TextAreaField( "PROPERTY_TIPS_TO_CATEGORIZE_BY",
                                                   ChatGPTServerPlugin.MSG
                                                       .getMsg( "categorizeaction.tipstocategorizeby" ) );
    // The default tips text prefills the field and is passed into the prompt unchanged by
    // CategorizeAction.
    String tips = ChatGPTServerPlugin.MSG
        .getMsg( "categorizeaction.tipstocategorizeby.default" );
    smallFields.setValue( tips  );
    definitionFields.add( smallFields );

    TextAreaField bigFields = new TextAreaField( "PROPERTY_TEXT_TO_CATEGORIZE_BY",
                                                 ChatGPTServerPlugin.MSG
                                                     .getMsg( "categorizeaction.texttocategorizeby" ) );
    // The text to categorize defaults to the placeholder "{ticket.inquirytext}".
    bigFields.setValue( "{ticket.inquirytext}" );
    definitionFields.add( bigFields );

    List<Field> infoFields = new ArrayList<>();
    // infoFields receives either all of the definition fields or only the key-missing notice.
    ApiKeyFields.addFieldsWhenConfigured( infoFields, definitionFields );

    return new ResultActionInfo(
                                 getExtensionName(),
                                 category,
                                 description,
                                 icon,
                                 feature,
                                 infoFields );
  }


  /**
   * Validates the configured ticket id
   *
   * @param definition the task settings
   * @param client the client group if available
   * @throws ValidationException showing an error, that there is no ticket id
   */
  protected void validateTicketId( @Nonnull ResultActionDefinition definition, @Nullable GUID client ) throws ValidationException
  {
    Map<String, String> properties = definition.getProperties();

    // Only null or empty fails. A value of spaces or a non-numeric value passes here and fails
    // later in createAction's Integer.parseInt.
    if ( properties.get( "Ticket ID" ) == null || properties.get( "Ticket ID" ).isEmpty() )
    {
      throw new ValidationException( ChatGPTServerPlugin.MSG.getMsg( "ErrorNoTicketEmpty" ) );
    }
  }

  /**
   * Create a label for a the job summary
   *
   * @param definition the task settings
   * @return a summary info
   */
  public SummaryInfo createSummary( @Nonnull ResultActionDefinition definition )
  {
    List<SummaryEntry> summary = new ArrayList<>();

    String ticketNr = definition.getProperty( "Ticket ID" );


    String fieldType = definition.getProperty( "fieldToChange" );
    // The stored selection key, such as "FilterTypeCategory", is itself used as a message key to
    // get the localized field name.
    fieldType = ChatGPTServerPlugin.MSG.getMsg( fieldType );

    summary.add( new SummaryEntry( ChatGPTServerPlugin.MSG
        .getMsg( "Categorize", fieldType ),
                                   ChatGPTServerPlugin.MSG
                                       .getMsg( "GPTCategorizeAction.Summary", fieldType, ticketNr ) ) );

    return new SummaryInfo( summary );
  }

  /**
   * Fill the necessary info for an action
   *
   * @param definition the task settings
   * @param client the client group if available
   * @return an action for the configured ticket and the possible values of the field to change
   */
  protected synchronized CategorizeAction createAction( ResultActionDefinition definition, GUID client )
  {
    String ticketID = definition.getProperty( "Ticket ID" );

    // A value that still contains the literal "{Ticket ID}" placeholder is rejected.
    if ( ticketID != null && ticketID.contains( "{Ticket ID}" ) )
    {
      throw new IllegalArgumentException( ChatGPTServerPlugin.MSG
          .getMsg( "ErrorNoTicketIDPlaceholder" ) );
    }

    String fieldToChange = definition.getProperty( "fieldToChange" );

    // rebuilt here so that the lists hold the current values
    createInformation( client );

    String textToCategorize = definition.getProperty( "PROPERTY_TEXT_TO_CATEGORIZE_BY" );

    String tips = definition.getProperty( "PROPERTY_TIPS_TO_CATEGORIZE_BY" );

    ArrayList<DataEntry> entries = null;
    ArrayList<String> extras = new ArrayList<>();

    // Picks the entry and extra lists for the selected field from the lists just rebuilt. Because
    // the lists come from the same call, their indexes line up.
    switch ( fieldToChange )
    {
      case "FilterTypeCategory":
        entries = categoryEntries;
        extras = categoryExtras;
        break;

      case "FilterTypeITIL":
        entries = itilEntries;
        extras = itilExtras;
        break;

      case "FilterTypeClassification":
        entries = classificationEntries;
        extras = classificationExtras;
        break;

      case "FilterTypePriority":
        entries = priorityEntries;
        extras = priorityExtras;
        break;

      case "FilterTypeResource":
        entries = resourceEntries;
        extras = resourceExtras;
        break;
    }

    // Integer.parseInt throws NumberFormatException for a value that is not a plain number.
    int ticketNumber = Integer.parseInt( ticketID );
    // The GUID received as client becomes the action's task id, which CategorizeAction uses to
    // create the scope around its ticket changes.
    return new CategorizeAction( communicator, ticketNumber, fieldToChange, textToCategorize, tips, entries, extras, client );
  }


  @Override
  public boolean isAvailable()
  {
    // Available only when a user is logged in and that user is a supporter.
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    return userAccount != null && HDUsersAndGroups.isSupporter( userAccount );
  }

  @Override
  public SummaryInfo getSummary( @Nonnull AbstractDefinition definition )
  {
    return createSummary( (ResultActionDefinition) definition );
  }

  /**
   * Each instance creation runs createAction, which rebuilds all five entry lists first.
   */
  @Override
  protected Object createInstanceFrom( AbstractDefinition definition, GUID guid )
  {
    return createAction( (ResultActionDefinition) definition, guid );
  }

  @Override
  protected void validate( @Nonnull AbstractDefinition definition, @Nullable GUID guid ) throws ValidationException
  {
    validateTicketId( (ResultActionDefinition) definition, guid );
  }

  @Override
  public AbstractInfo getInformation( @Nullable GUID guid )
  {
    // Building the form also refills the shared entry and extra lists as a side effect.
    return createInformation( guid );
  }
}
