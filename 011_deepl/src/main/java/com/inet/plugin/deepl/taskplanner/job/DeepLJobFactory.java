/*
 * Describes, validates, summarizes and creates DeepL translation jobs for the task planner.
 * getInformation builds the editing form and validate checks a submitted definition. Both first
 * read and decrypt the configured API key: when it is missing, the form becomes a hint with a link
 * to the configuration page, and validation fails. createInstanceFrom hands the one communicator
 * given to the constructor to every job it creates. getSummary renders a stored definition for
 * display, shortening long requests and resolving the target language key to its display name.
 */
package com.inet.plugin.deepl.taskplanner.job;

import com.inet.config.ConfigurationManager;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.plugin.deepl.DeepLServerPlugin;
import com.inet.plugin.deepl.communicator.DeepLCommunicator;
import com.inet.plugin.deepl.structure.DeepLConfigStructure;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.LinkField;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A factory for DeepL jobs.
 */
public class DeepLJobFactory extends JobFactory<DeepLJob>
{

  /**
   * Passed unchanged to every job this factory creates.
   */
  private DeepLCommunicator communicator;

  /**
   * Creates a new factory whose jobs use the given communicator.
   */
  public DeepLJobFactory( DeepLCommunicator communicator )
  {
    super( "DeepLJob" );
    this.communicator = communicator;
  }

  @Override
  public List<ResultFlavor> getResultFlavors( JobDefinition definition )
  {
    // Empty list; the job's output is declared by name, as deepljob.response, in getInformation
    // instead.
    return new ArrayList<>();
  }

  @Override
  protected void validateCondition( @Nonnull JobDefinition definition ) throws ValidationException
  {

  }

  @Override
  public JobInfo getInformation( @Nullable GUID guid )
  {

    URL image = this.getClass().getResource( "/com/inet/plugin/deepl/taskplanner/job/deepl_32.png" );
    String category = "taskplanner.job.deepl";
    String title = DeepLServerPlugin.MSG.getMsg( "deepljob.name" );
    String description = DeepLServerPlugin.MSG.getMsg( "deepljob.desc" );

    List<Field> fields = new ArrayList<>();
    // Read on every call, so the form reflects the key that is configured at the time of the call.
    String apiKey = Encryption.decrypt( ConfigurationManager.getInstance()
                                                            .getCurrent()
                                                            .get( DeepLConfigStructure.API_KEY ) );

    if ( apiKey.isBlank() )
    {
      fields.add( new LabelField( "desclabel2", "", DeepLServerPlugin.MSG.getMsg( "deepljob.apikeymissing" ) ) );
      fields.add( new LinkField( "desclabel3", "",
                                 DeepLServerPlugin.MSG.getMsg( "deepljob.apikeymissing2" ),
                                 DeepLServerPlugin.MSG.getMsg( "deepljob.apikeymissing2" ) ) );
      String path = "configmanager/page/configuration.server/dialog/cowork.deepl";
      // Without a known root URL the link is relative, for example
      // ../configmanager/page/configuration.server/dialog/cowork.deepl.
      String url = SessionStore.getRootURL() != null ? SessionStore.getRootURL() + path : "../" + path;
      fields.add( new LinkField( "desclabelconfiglink",
                                 DeepLServerPlugin.MSG.getMsg( "deepljob.apikeymissing.hint" ),
                                 url,
                                 DeepLServerPlugin.MSG.getMsg( "deepljob.apikeymissing.hint.link" ) ) );

    }
    else
    {
      // The field keys PROPERTY_REQUEST and deepljob.targetlang are the property names that
      // DeepLJob reads and that validate and getSummary check.
      fields.add( new TextAreaField( "PROPERTY_REQUEST", DeepLServerPlugin.MSG.getMsg( "deepljob.request" ) ) );

      SelectInputField listField = new SelectInputField( "deepljob.targetlang",
                                                         DeepLServerPlugin.MSG.getMsg( "deepljob.targetlanguage" ),
                                                         -998877 );
      // Custom values let a user enter a language code that is not in the list; getSummary then
      // falls back to showing that raw code.
      listField.setAllowCustomValues( true );
      // Preselects EN-US with a localized label in the same "name - code" form the list generator
      // uses.
      listField.setValue( "EN-US" );
      listField.setDisplay( DeepLServerPlugin.MSG.getMsg( "EN-US" ) + " - EN-US" );
      fields.add( listField );
    }
    List<String> outputResults = new ArrayList<>();
    outputResults.add( "deepljob.response" );
    // No conditions are offered, in line with the job's evaluateCondition, which always returns
    // false.
    ConditionInfo conditions = new ConditionInfo( new ArrayList<>() );
    return new JobInfo( getExtensionName(), title, description, image, category, conditions, fields, outputResults );

  }

  @Override
  protected DeepLJob createInstanceFrom( @Nonnull JobDefinition definition, @Nullable GUID guid )
  {
    return new DeepLJob( definition, communicator );
  }

  @Override
  protected void validate( @Nonnull JobDefinition definition, @Nullable GUID guid ) throws ValidationException
  {
    String apiKey = Encryption.decrypt( ConfigurationManager.getInstance()
                                                            .getCurrent()
                                                            .get( DeepLConfigStructure.API_KEY ) );
    // A blank key fails validation before the request text is looked at.
    if ( apiKey.isBlank() )
      throw new ValidationException( DeepLServerPlugin.MSG.getMsg( "deepljob.apikeyRequired" ) );

    // Rejects a request text that is missing or consists only of whitespace.
    String request = (String) definition.getProperties().get( "PROPERTY_REQUEST" );
    if ( request == null || request.isBlank() )
      throw new ValidationException( DeepLServerPlugin.MSG.getMsg( "deepljob.requestRequired" ) );

  }

  @Override
  public JobSummaryInfo getSummary( @Nonnull JobDefinition definition )
  {
    List<SummaryEntry> properties = new ArrayList<>();
    String request = definition.getProperty( "PROPERTY_REQUEST" );
    // Requests over 200 characters are cut: a 250-character request shows its first 200 characters
    // followed by ..., 203 characters in all.
    if ( request.length() > 200 )
    {
      request = request.substring( 0, 200 ) + "...";
    }
    properties.add( new SummaryEntry( DeepLServerPlugin.MSG.getMsg( "deepljob.request" ), request ) );
    String languageKey = definition.getProperty( "deepljob.targetlang" );
    // Matches the stored key against the known language keys and takes the first match's display
    // name; null means the code is a custom value or is not listed.
    String targetLangName = DeepLConfigStructure.getLanguages()
                                                           .stream()
                                                           .filter( key -> key.getKey().equals( languageKey ) )
                                                           .map( key -> key.getDisplayName() )
                                                           .findFirst()
                                                           .orElse( null );
    if ( targetLangName != null )
    {
      properties.add( new SummaryEntry( "", DeepLServerPlugin.MSG.getMsg( "deepljob.summary.withLang",targetLangName)));
    }
    else
    {
      // Falls back to the message that shows the raw language key.
      properties.add( new SummaryEntry( "", DeepLServerPlugin.MSG.getMsg( "deepljob.summary", languageKey ) ) );
    }

    return new JobSummaryInfo( properties, new ArrayList<>() );
  }

}
