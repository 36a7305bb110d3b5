/*
 * Registers the AI query job type with the task planner: it describes the job's configuration
 * form, validates and summarizes saved definitions, and creates AIQueryJob instances that share
 * the factory's connection store. createJobInfo builds the form from the providers and tools
 * present when it is called. When no provider exists, addFields replaces the whole form with a
 * hint and a link to the provider configuration page. The property keys used here are the ones
 * AIQueryJob reads back, so renaming one on only one side breaks the job.
 */
package com.inet.plugin.ai.server.taskplanner.job.gptjob;

import static com.inet.plugin.ai.AIServerPlugin.MSG;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.server.taskplanner.TaskPlannerToolUtils;
import com.inet.plugin.ai.structure.AIConnectionStore;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.LinkField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AIQueryJobFactory extends JobFactory<AIQueryJob> {

  /**
   * Handed to every job this factory creates, so all jobs see the same provider configuration.
   */
  private final AIConnectionStore connections;

  public AIQueryJobFactory( AIConnectionStore connections ) {
    // The extension name that getExtensionName returns and createJobInfo puts into the JobInfo.
    super( "AIJob" );
    this.connections = connections;
  }

  @Override
  public List<ResultFlavor> getResultFlavors( JobDefinition oldProperties ) {
    // Returns a new empty list whatever the definition holds.
    return new ArrayList<>();
  }

  @Override
  protected void validate( @Nonnull JobDefinition definition, @Nullable GUID ownerGUID ) throws ValidationException {
    // Only the request text is checked; the provider, format and tool settings are not validated.
    validateRequest( definition, ownerGUID );
  }

  protected void validateCondition( @Nonnull JobDefinition jobDefinition ) throws ValidationException {
    // nothing to validate
  }

  @Override
  public JobInfo getInformation( @Nullable GUID ownerGUID ) {
    return createJobInfo( ownerGUID );
  }

  public JobInfo createJobInfo( @Nullable GUID ownerGUID ) {

    // Read here for the select field, and read again in addFields to decide whether the form is
    // shown at all.
    var allAiProviderProps = this.connections.getAllAIProviderProps();

    URL image = AIQueryJobFactory.this.getClass().getResource( "/com/inet/plugin/ai/server/taskplanner/job/gptjob/ai_query.svg" );
    String type = "taskplanner.job.ai";
    String name = AIServerPlugin.MSG.getMsg( "gptjob.name" );
    String description = AIServerPlugin.MSG.getMsg( "gptjob.desc" );

    // Left empty here and filled only by addFields, which picks either the configuration fields or
    // the missing-provider hint.
    ArrayList<Field> fields = new ArrayList<>();

    TextAreaField requestConfiguration = new TextAreaField(
            "PROPERTY_REQUEST",
            AIServerPlugin.MSG.getMsg( "gptjob.request" ) );

    // The display name serves as both the stored key and the label, so the saved AI_CONNECTION
    // value is a display name that AIQueryJob resolves through getAIProviderProps.
    ArrayList<LocalizedKey> keys = allAiProviderProps.stream()
            .map( providerProps -> new LocalizedKey( providerProps.get( "displayname" ), providerProps.get( "displayname" )) )
            .collect( Collectors.toCollection( ArrayList::new ) );

    SelectField aiConnection = new SelectField(
            "AI_CONNECTION",
            AIServerPlugin.MSG.getMsg( "aiprovider"),
            keys);

    // Preselects the first provider; with no providers the value is null.
    aiConnection.setValue( allAiProviderProps.stream().findFirst().map( providerProps -> providerProps.get( "displayname" ) ).orElse( null ) );

    ArrayList<LocalizedKey> expectedFormatKeys = new ArrayList<>();
    // The "plain text" key has no case of its own in AIQueryJob.buildSystemPrompt and reaches the
    // plain-text instruction through the default branch.
    expectedFormatKeys.add( new LocalizedKey("plain text", MSG.getMsg( "gptjob.expectedFormat.plaintext" ) ) );
    expectedFormatKeys.add( new LocalizedKey( "HTML", MSG.getMsg( "gptjob.expectedFormat.html" ) ) );
    expectedFormatKeys.add( new LocalizedKey( "Markdown", MSG.getMsg( "gptjob.expectedFormat.markdown" ) ) );

    SelectField expectedFormat = new SelectField(
      "EXPECTED_FORMAT",
            MSG.getMsg( "gptjob.expectedFormat" ),
            expectedFormatKeys);
    expectedFormat.setValue("plain text");

    ArrayList<Field> fieldArrayList = new ArrayList<>();
    fieldArrayList.add( requestConfiguration );

    fieldArrayList.add( new LabelField(
            "gptjob.tools.section",
            MSG.getMsg( "gptjob.tools.label" ),
            MSG.getMsg( "gptjob.tools.description" ) ) );

    // Tools are listed for the client's thread locale, while AIQueryJob resolves the enabled tools
    // through a default-locale variant.
    Locale threadLocale = ClientLocale.getThreadLocale();
    List<AITool> availableTools = TaskPlannerToolUtils.getAvailableTools( threadLocale );
    if ( availableTools.isEmpty() ) {
      fieldArrayList.add( new LabelField(
              "gptjob.tools.none",
              "",
              MSG.getMsg( "gptjob.tools.none" ) ) );
    } else {
      for ( AITool availableTool : availableTools ) {
        // Each toggle is saved under the tool's setting key, which is where TaskPlannerToolUtils
        // looks when AIQueryJob passes its properties for enabled tools.
        fieldArrayList.add( new BooleanField(
                TaskPlannerToolUtils.getToolSettingKey( availableTool ),
                TaskPlannerToolUtils.getToolDisplayName( availableTool, threadLocale ),
                TaskPlannerToolUtils.getToolDescription( availableTool, threadLocale ) ) );
      }
    }

    // The form order is: request, tools heading, tool toggles or the no-tools note, provider, then
    // format.
    fieldArrayList.add( aiConnection );

    fieldArrayList.add( expectedFormat );

    addFields( fields, fieldArrayList );

    // Lists the metadata key that AIQueryJob.run fills with the response text, so later jobs can
    // refer to it.
    ArrayList<String> key_values = new ArrayList<>();
    key_values.add( "aiquery.response" );

    Field linkField;

    List<Field> conditionFields = new ArrayList<>();

    // Despite the variable name this is a boolean checkbox. Its default "true" means the following
    // jobs run when the query succeeds.
    linkField = new BooleanField(
            "SuccessCondition",
            AIServerPlugin.MSG.getMsg( "gptjob.successCondition" ) );

    linkField.setValue( "true" );
    conditionFields.add( linkField );

    return new JobInfo(
            getExtensionName(),
            name,
            description,
            image,
            type,
            new ConditionInfo(conditionFields),
            fields,
            key_values);
  }

  @Override
  protected AIQueryJob createInstanceFrom( @Nonnull JobDefinition jobDefinition, @Nullable GUID guid ) {
    // Delegates to newJob so a subclass can supply a different job; the guid is not used when
    // building the job.
    return newJob( jobDefinition, guid );
  }

  protected AIQueryJob newJob( @Nonnull JobDefinition jobDefinition, @Nullable GUID guid ) {
    return new AIQueryJob( jobDefinition, connections );
  }

  protected void validateRequest( @Nonnull JobDefinition oldProperties, @Nullable GUID ownerGUID ) throws ValidationException {
    String requestProperty = oldProperties.getProperty( "PROPERTY_REQUEST" );
    // A missing, empty or whitespace-only request is rejected before the definition is saved.
    if ( requestProperty == null || requestProperty.trim().isEmpty() ) {
      throw new ValidationException( AIServerPlugin.MSG.getMsg( "gptjob.request.required" ) );
    }
  }

  @Override
  public JobSummaryInfo getSummary( @Nonnull JobDefinition definition ) {
    return this.summarize( definition );
  }

  public JobSummaryInfo summarize( @Nonnull JobDefinition jobDefinition ) {

    List<SummaryEntry> configInfo = new ArrayList<>();
    String requestConfig = jobDefinition.getProperty( "PROPERTY_REQUEST" );
    // Long requests are cut for display; a 250-character request becomes its first 200 characters
    // plus "...", 203 characters in all. A null request is passed on as is.
    if ( requestConfig != null && requestConfig.length() > 200 ) {
      requestConfig = requestConfig.substring( 0, 200 ) + "...";
    }
    configInfo.add( new SummaryEntry( "", AIServerPlugin.MSG.getMsg( "gptjob.summary", requestConfig ) ) );

    List<SummaryEntry> conditionInfo = new ArrayList<>();
    ConditionDefinition condition = jobDefinition.getCondition();
    if ( condition != null ) {
      // A missing SuccessCondition reads as false and shows the "nope" text; a definition without
      // a condition adds no condition entry.
      if ( Boolean.valueOf( condition.getProperties().get( "SuccessCondition" ) ) ) {
        conditionInfo.add( new SummaryEntry( AIServerPlugin.MSG.getMsg( "condition" ), AIServerPlugin.MSG.getMsg( "gptjob.successCondition" ) ) );
      } else {
        conditionInfo.add( new SummaryEntry( AIServerPlugin.MSG.getMsg( "condition" ), AIServerPlugin.MSG.getMsg( "gptjob.successCondition.nope" ) ) );
      }
    }
    return new JobSummaryInfo( configInfo, conditionInfo );
  }

  private void addFields( List<Field> fields, List<Field> fieldForProviders ) {
    // without a configured AI provider only a hint to the provider configuration is shown,
    // else the given config fields are used
    if ( connections.getAllAIProviderProps().isEmpty() ) {
      addMissingProviderFields( fields );
    } else {
      fields.addAll( fieldForProviders );
    }
  }

  private static void addMissingProviderFields( List<Field> fields ) {
    fields.add( new LabelField( "desclabel2", "", AIServerPlugin.MSG.getMsg( "gptjob.apikeymissing" ) ) );
    String configPage = "configmanager/page/configuration.ai.integration/dialog/category.ai.providers";
    // When the session store has a root URL, the page path is appended to it directly; otherwise a
    // relative path one level up is used.
    String url = SessionStore.getRootURL();
    if ( url != null ) {
      url += configPage;
    } else {
      url = "../" + configPage;
    }
    fields.add( new LinkField( "desclabelconfiglink", AIServerPlugin.MSG.getMsg( "gptjob.apikeymissing.hint" ), url, AIServerPlugin.MSG.getMsg( "gptjob.apikeymissing.hint.link" ) ) );
  }
}
