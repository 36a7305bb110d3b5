package com.inet.plugin.ai.taskplanner.job.gptjob;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.structure.AIProvider;
import com.inet.plugin.ai.structure.AIProviderRegistry;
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
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory implementation for gpt jobs. A factory creates instances of a job.
 */
public class AIQueryJobFactory extends JobFactory<AIQueryJob> {

  // Define property keys to avoid typos later on
  static final String PROPERTY_REQUEST = "PROPERTY_REQUEST";
  private final AIProviderRegistry structure;

  /**
   * Construct a gpt query job factory.
   *
   * @param structure the registry of the configured AI providers
   */
  public AIQueryJobFactory(AIProviderRegistry structure) {
    // Each job requires a unique name.
    super("AIJob");
    this.structure = structure;
  }

  @Override
  public List<ResultFlavor> getResultFlavors(JobDefinition definition) {
    return new ArrayList<>();
  }

  @Override
  protected void validateCondition(@Nonnull JobDefinition definition) throws ValidationException {
    // No validation required.
  }

  @Override
  public JobInfo getInformation(@Nullable GUID id) {

    ArrayList<AIProvider> providers = this.structure.getProviders();
    // load an icon, name and description from resources.
    URL icon = getClass().getResource("/com/inet/plugin/ai/taskplanner/job/gptjob/chatgpt_32.png");
    String category = "taskplanner.job.ai";
    String name = AIServerPlugin.MSG.getMsg("gptjob.name");
    String description = AIServerPlugin.MSG.getMsg("gptjob.desc");

    // create the configuration form. The job definition will store all configuration properties inside a hashmap.
    // The key for a property is the assigned id of each field.
    ArrayList<Field> fields = new ArrayList<>();

    final TextAreaField requestField = new TextAreaField(PROPERTY_REQUEST, AIServerPlugin.MSG.getMsg("gptjob.request"));
    // Each option uses the provider's display name as both key and label. AIQueryJob later passes
    // this stored value to findProvider.
    ArrayList<LocalizedKey> apiKeys = (ArrayList<LocalizedKey>) providers.stream().map(provider -> new LocalizedKey(provider.getDisplayName(), provider.getDisplayName())).collect(Collectors.toCollection(ArrayList::new));
    final SelectField connectionField = new SelectField("AI_CONNECTION", AIServerPlugin.MSG.getMsg("aiprovider"), apiKeys);
    // Preselects the first provider, or null when none is registered.
    connectionField.setValue(providers.stream().findFirst().map(AIProvider::getDisplayName).orElse(null));
    // The request and provider fields are shown only when at least one provider exists. Otherwise
    // the form holds just a hint and a configuration link.
    addFormFields(fields, new ArrayList<Field>() {{
      add(requestField);
      add(connectionField);
    }});

    // The context key under which the job provides the AI response.
    ArrayList<String> results = new ArrayList<>();
    // This must match the key that AIQueryJob.run puts into the context values.
    results.add("aiquery.response");

    // Job side condition: whether the request has to be successful.
    List<Field> conditionFields = new ArrayList<>();
    Field checkboxField = new BooleanField("SuccessCondition", AIServerPlugin.MSG.getMsg("gptjob.successCondition"));
    // New conditions default to requiring a successful request.
    checkboxField.setValue("true");
    conditionFields.add(checkboxField);
    ConditionInfo conditionInfo = new ConditionInfo(conditionFields);
    return new JobInfo(getExtensionName(), name, description, icon, category, conditionInfo, fields, results);
  }

  @Override
  protected AIQueryJob createInstanceFrom(@Nonnull JobDefinition definition, @Nullable GUID id) {
    return new AIQueryJob(definition, this.structure);
  }

  @Override
  protected void validate(@Nonnull JobDefinition definition, @Nullable GUID id) throws ValidationException {
    // No validation required.
  }

  @Override
  public JobSummaryInfo getSummary(@Nonnull JobDefinition definition) {
    // The summaries can be generated from the definition. This example simply cuts the request after 200 characters.
    List<SummaryEntry> summary = new ArrayList<>();
    String request = definition.getProperty(PROPERTY_REQUEST);
    // Long requests are cut to keep the summary short. A 250-character request shows its first 200
    // characters plus "...", which is 203 characters.
    if (request == null) {
      request = "";
    } else if (request.length() > 200) {
      request = request.substring(0, 200) + "...";
    }
    summary.add(new SummaryEntry("", AIServerPlugin.MSG.getMsg("gptjob.summary", request)));

    //This adds the summary to show you what the condition does.
    List<SummaryEntry> conditionDefinition = new ArrayList<>();
    ConditionDefinition jobDefinition = definition.getCondition();
    // Without a condition definition, the condition summary stays empty.
    if (jobDefinition != null) {
      // Any value other than "true", including a missing one, selects the "nope" text.
      if (Boolean.valueOf(jobDefinition.getProperties().get("SuccessCondition"))) {
        conditionDefinition.add(new SummaryEntry(AIServerPlugin.MSG.getMsg("condition"), AIServerPlugin.MSG.getMsg("gptjob.successCondition")));
      } else {
        conditionDefinition.add(new SummaryEntry(AIServerPlugin.MSG.getMsg("condition"), AIServerPlugin.MSG.getMsg("gptjob.successCondition.nope")));
      }
    }

    return new JobSummaryInfo(summary, conditionDefinition);
  }

  private void addFormFields(List<Field> fields, List<Field> formFields) {
    // Providers are read again here, so the choice between form and hint reflects the registry at
    // the moment of the call.
    ArrayList<AIProvider> providers = this.structure.getProviders();
    if (providers.isEmpty()) {
      addApiKeyMissingFields(fields);
    } else {
      fields.addAll(formFields);
    }
  }

  private static void addApiKeyMissingFields(List<Field> fields) {
    fields.add(new LabelField("desclabel2", "", AIServerPlugin.MSG.getMsg("gptjob.apikeymissing")));
    String url = "configmanager/page/configuration.server/dialog/category.aiprovider";
    // With a known root URL the link is absolute. Otherwise it is made relative by prefixing
    // "../".
    String mainurl = SessionStore.getRootURL();
    if (mainurl != null) {
      url = mainurl + url;
    } else {
      url = "../" + url;
    }
    fields.add(new LinkField("desclabelconfiglink", AIServerPlugin.MSG.getMsg("gptjob.apikeymissing.hint"), url, AIServerPlugin.MSG.getMsg("gptjob.apikeymissing.hint.link")));
  }
}
