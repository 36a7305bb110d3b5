/*
 * Describes the AI query job to the task planner and builds its jobs. getInformation assembles the
 * form: a request text area and a provider choice listed by display name. When no provider is
 * configured, it shows a notice with a link to the provider settings instead. It also offers a
 * success condition defaulting to true and announces the "aiquery.response" variable. getSummary
 * shortens the request for display and states the chosen condition, and createInstanceFrom hands
 * each new AIQueryJob this factory's provider lookup.
 */
package com.inet.plugin.ai.server.taskplanner.job.gptjob;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.structure.AIProviderLookup;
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
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AIQueryJobFactory extends JobFactory<AIQueryJob> {

  private final AIProviderLookup connections;

  /**
   * Creates a new instance.
   */
  public AIQueryJobFactory( AIProviderLookup connections )
  {
    // Extension name that getInformation reports as the job's identifier.
    super("AIJob");
    this.connections = connections;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ResultFlavor> getResultFlavors( JobDefinition jobDefinition )
  {
    // No result flavors are announced for this job.
    return new ArrayList<>();
  }

  /**
   * Conditions are not checked here; evaluateCondition treats a missing SuccessCondition as false.
   */
  @Override
  protected void validateCondition( @Nonnull JobDefinition jobDefinition ) throws ValidationException
  {
    // nothing
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JobInfo getInformation( @Nullable GUID placeToStore )
  {
    ArrayList<HashMap<String, String>> providerEntries = connections.getAllAIProviderProps();
    URL icon = getClass().getResource( "/com/inet/plugin/ai/server/taskplanner/job/gptjob/ai_query.svg" );
    String category = "taskplanner.job.ai";
    String name = AIServerPlugin.MSG.getMsg( "gptjob.name" );
    String description = AIServerPlugin.MSG.getMsg( "gptjob.desc" );

    List<Field> fields = new ArrayList<>();

    TextAreaField requestField = new TextAreaField( "PROPERTY_REQUEST", AIServerPlugin.MSG.getMsg( "gptjob.request" ) );

    // Each option uses the display name as both key and label, so the stored "AI_CONNECTION" value
    // is a display name, which AIQueryJob passes to getProviderProps.
    ArrayList<LocalizedKey> providerProperties = providerEntries.stream()
      .map(map -> new LocalizedKey(map.get("displayname"), map.get("displayname")))
      .collect(Collectors.toCollection(ArrayList::new));
    SelectField providersField = new SelectField( "AI_CONNECTION", AIServerPlugin.MSG.getMsg( "aiprovider" ), providerProperties );
    // Preselects the first provider's display name, or null when the list is empty.
    providersField.setValue(providerEntries.stream().findFirst().map(map -> map.get("displayname")).orElse(null));

    // The double-brace list is an anonymous ArrayList subclass holding both input fields;
    // addFields decides whether they are shown at all.
    addFields( fields, new ArrayList<Field>()
    {{
      add( requestField );
      add( providersField );
    }} );

    List<String> producedVariables = new ArrayList<>();
    // Must match the key AIQueryJob.run puts into its result values.
    producedVariables.add("aiquery.response");

    BooleanField boolField;
    List<Field> conditionFields = new ArrayList<>();
    boolField = new BooleanField("SuccessCondition", AIServerPlugin.MSG.getMsg("gptjob.successCondition"));
    // Defaulting to "true" makes the condition hold after a successful run unless the user changes
    // it.
    boolField.setValue( "true" );
    conditionFields.add( boolField );

    return new JobInfo( this.getExtensionName(), name, description, icon, category,
                        new ConditionInfo( conditionFields ), fields, producedVariables );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected AIQueryJob createInstanceFrom( @Nonnull JobDefinition jobDefinition, @Nullable GUID storedLocation )
  {
    return new AIQueryJob( jobDefinition, this.connections );
  }

  /**
   * No properties are checked, so a job without a request or connection is accepted; run then uses
   * an empty request or the first provider.
   */
  @Override
  protected void validate( @Nonnull JobDefinition jobDefinition, @Nullable GUID storedLocation )
    throws ValidationException
  {
  }

  @Override
  public JobSummaryInfo getSummary( @Nonnull final JobDefinition jobDefinition )
  {
    List<SummaryEntry> entries = new ArrayList<>();

    String request = jobDefinition.getProperty( "PROPERTY_REQUEST" );
    // A 250-character request shows its first 200 characters plus "...", 203 in all; a null
    // request is passed on unchanged.
    if (request != null && request.length() > 200) {
      request = request.substring(0, 200) + "...";
    }
    entries.add( new SummaryEntry( "", AIServerPlugin.MSG.getMsg( "gptjob.summary", request) ) );

    List<SummaryEntry> condition = new ArrayList<>();
    ConditionDefinition conditionDefinition = jobDefinition.getCondition();
    if(conditionDefinition != null) {
      // A missing value, or any value other than "true", parses to false and selects the negative
      // text.
      if(Boolean.valueOf((String) conditionDefinition.getProperties().get("SuccessCondition"))) {
        condition.add(new SummaryEntry(AIServerPlugin.MSG.getMsg("condition"), AIServerPlugin.MSG.getMsg("gptjob.successCondition")));
      } else {
        condition.add(new SummaryEntry(AIServerPlugin.MSG.getMsg("condition"), AIServerPlugin.MSG.getMsg("gptjob.successCondition.nope")));
      }
    }

    return new JobSummaryInfo( entries, condition);
  }

  private void addFields( List<Field> fields, List<Field> toAdd )
  {
    // Queries the lookup again rather than reusing getInformation's list; with no provider, the
    // given input fields are discarded in favour of the notice.
    if(connections.getAllAIProviderProps().isEmpty()) {
      addApiKeyMissingFields(fields);
    } else {
      fields.addAll(toAdd);
    }
  }

  /**
   * Add fields to the field list, if no API key is set
   * @param fields the fields
   */
  private static void addApiKeyMissingFields(List<Field> fields) {
    fields.add(new LabelField("desclabel2", "", AIServerPlugin.MSG.getMsg("gptjob.apikeymissing")));
    String partialPath = "configmanager/page/configuration.server/dialog/category.ai.providers";
    String rootUrl = SessionStore.getRootURL();
    String configUrl;
    // Without a known root URL, the link falls back to a path relative to the current page.
    if (rootUrl != null) {
      configUrl = rootUrl + partialPath;
    } else {
      configUrl = "../" + partialPath;
    }
    String configLabel = AIServerPlugin.MSG.getMsg("gptjob.apikeymissing.hint");
    fields.add(new LinkField("desclabelconfiglink", configLabel, configUrl,
                             AIServerPlugin.MSG.getMsg("gptjob.apikeymissing.hint.link")));
  }
}
