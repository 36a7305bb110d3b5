package com.inet.plugin.ai.server.taskplanner.trigger.ai;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TableField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the counter part to {@link AiTrigger}
 * See the documentation of {@link #createInstanceFrom(TriggerDefinition, GUID)} on how the conversion works.
 */
public class AiTriggerFactory extends TriggerFactory<Trigger>
{

  public AiTriggerFactory()
  {
    // This extension key matches the id passed to TriggerInfo in buildInfo, so both must change
    // together.
    super( "trigger.ai" );
  }

  /**
   * Defines relevant properties for the trigger and creates the UI including a corresponding icon.
   */
  @Override
  public TriggerInfo getInformation( @Nullable GUID uid )
  {
    // Without a definition no parameter names exist yet, so the list is empty.
    return buildInfo( Collections.emptyList() );
  }

  /**
   * Defines relevant properties for the trigger and creates the UI including a corresponding icon.
   * This is the same code as the default info, except that it passes the parameter names of the given definition.
   */
  @Override
  public TriggerInfo getInformation( @Nonnull TriggerDefinition triggerDefinition, @Nullable GUID uid )
  {
    return buildInfo( readParameterNames( triggerDefinition ) );
  }

  /**
   * This creates a new TriggerInfo with a new UI
   * @param parameterNames the ordered list of parameter names
   */
  private TriggerInfo buildInfo( List<String> parameterNames )
  {
    // getResource returns null if the icon is not on the classpath, and the info is then built
    // with a null icon.
    URL icon = getClass().getResource( "/com/inet/plugin/ai/server/taskplanner/trigger/ai/ai_trigger_32.png" );

    List<Field> fields = new ArrayList<>();
    fields.add( new TextField( "name", AIServerPlugin.MSG.getMsg( "aitrigger.name" ) ) );
    fields.add( new TextField( "description", AIServerPlugin.MSG.getMsg( "aitrigger.description" ) ) );

    // The table has two columns, name then description. readParameterColumn and validate rely on
    // the name being at index 0 of each stored row.
    TableField parameters = new TableField( "parameters", AIServerPlugin.MSG.getMsg( "aitrigger.parameters" ),
                                            new String[]{ AIServerPlugin.MSG.getMsg( "aitrigger.parameters.column.name" ),
                                                          AIServerPlugin.MSG.getMsg( "aitrigger.parameters.column.description" ) } );
    fields.add( parameters );

    return new TriggerInfo( "trigger.ai", AIServerPlugin.MSG.getMsg( "aitrigger.title" ),
                            AIServerPlugin.MSG.getMsg( "aitrigger.desc" ), icon, "taskplanner.trigger.ai",
                            fields, parameterNames );
  }

  /**
   * In the provided {@link TriggerDefinition} parameter names are saved in the {@code parameters} field
   *
   * This reads that field, and returns the inner values of the first field
   *
   * @param triggerDefinition trigger from which the names of the AI parameter are retrieved
   * @return a list with the describing parameter names
   */
  private @Nonnull List<String> readParameterNames( TriggerDefinition triggerDefinition )
  {
    return readParameterColumn( triggerDefinition, 0 );
  }

  private @Nonnull List<String> readParameterDescriptions( TriggerDefinition triggerDefinition )
  {
    return readParameterColumn( triggerDefinition, 1 );
  }

  private @Nonnull List<String> readParameterColumn( TriggerDefinition triggerDefinition, int selection )
  {

    // The table is stored as a JSON string of rows, for example [["city","Target
    // city"],["date","Day"]].
    final String parametersJSON = triggerDefinition.getProperties().get( "parameters" );

    // A missing or blank property yields an empty list rather than a parse error.
    if( parametersJSON == null || parametersJSON.trim().isEmpty() ) {
      return Collections.emptyList();
    }

    // For the example above and column 0 this returns [city, date]. Rows with a null or blank name
    // are dropped, so names and descriptions stay aligned; a missing cell becomes "".
    return Stream.of( new Json().fromJson( parametersJSON, String[][].class ) )
                 .filter( row -> row[0] != null && !row[0].trim().isEmpty() )
                 .map( row -> row.length > selection && row[selection] != null ? row[selection].trim() : "" )
                 .collect( Collectors.toList() );
  }

  /**
   * Validates if the trigger definition is valid.
   */
  @Override
  public void validate( @Nonnull TriggerDefinition triggerDefinition, GUID newGUID )
    throws ValidationException
  {
    // name, description are required
    String name = triggerDefinition.getProperties().get( "name" );
    // Blank means empty after trimming, so a name made only of spaces is rejected.
    if( name == null || name.trim().isEmpty() ) {
      throw new ValidationException(
        AIServerPlugin.MSG.getMsg( "aitrigger.validation.name.required" ) );
    }

    String description = triggerDefinition.getProperties().get( "description" );
    if( description == null || description.trim().isEmpty() ) {
      throw new ValidationException(
        AIServerPlugin.MSG.getMsg( "aitrigger.validation.description.required" ) );
    }

    // if parameters-field is present, it needs to be valid
    String parametersJSON = triggerDefinition.getProperties().get( "parameters" );
    if( parametersJSON != null && !parametersJSON.trim().isEmpty() ) {

      // Rows with a null name are skipped before both checks below. Names are compared trimmed, as
      // readParameterColumn reads them; a blank name stays as it is, as that row is skipped there.
      List<String> parameterNames = Stream.of( new Json().fromJson( parametersJSON, String[][].class ) )
                                          .map( value -> value[0] )
                                          .filter( Objects::nonNull )
                                          .map( value -> value.isBlank() ? value : value.trim() )
                                          .collect( Collectors.toList() );

      // The counts differ only when a name repeats; for example [a, b, a] has size 3 but only 2
      // distinct entries.
      boolean haveDuplicates = parameterNames.size() != parameterNames.stream().distinct().count();
      if( haveDuplicates ) {
        throw new ValidationException(
          AIServerPlugin.MSG.getMsg( "aitrigger.validation.parameter.names.unique" ) );
      }

      // This runs after the duplicate check, so two empty names are reported as duplicates
      // instead.
      boolean haveEmpty = parameterNames.stream().anyMatch( String::isEmpty );
      if( haveEmpty ) {
        throw new ValidationException( AIServerPlugin.MSG.getMsg( "aitrigger.validation.parameter.names.notempty" ) );
      }
    }
  }

  /**
   * Creates a summary info for the trigger.
   */
  @Override
  public SummaryInfo getSummary( @Nonnull TriggerDefinition triggerDefinition )
  {
    // Missing values are shown as empty text. Parameters are not part of the summary.
    String nameText = triggerDefinition.getProperties()
                                               .getOrDefault( "name", "" );
    String descriptionText = triggerDefinition.getProperties()
                                                      .getOrDefault( "description", "" );
    List<SummaryEntry> entries = new ArrayList<>();

    entries.add( new SummaryEntry( AIServerPlugin.MSG.getMsg( "aitrigger.name" ), nameText ) );
    entries.add( new SummaryEntry( AIServerPlugin.MSG.getMsg( "aitrigger.description" ), descriptionText ) );

    return new SummaryInfo( entries );
  }

  /**
   * Create a trigger instance based on the properties of this definition.
   * <p>
   * how the properties are mapped can be found here {@link #getInformation(TriggerDefinition, GUID)}
   *
   */
  @Override
  protected Trigger createInstanceFrom( @Nonnull TriggerDefinition triggerDefinition, @Nullable GUID alternativeID )
  {

    final List<String> parameterNames = readParameterNames( triggerDefinition );
    final List<String> parameterDescriptions = readParameterDescriptions( triggerDefinition );

    // Name and description are passed untrimmed, and validate only guarantees they are not blank.
    // alternativeID may be null.
    return new AiTrigger( alternativeID,
                          triggerDefinition.getProperties().get( "name" ),
                          triggerDefinition.getProperties().get( "description" ),
                          parameterNames, parameterDescriptions
    );
  }
}
