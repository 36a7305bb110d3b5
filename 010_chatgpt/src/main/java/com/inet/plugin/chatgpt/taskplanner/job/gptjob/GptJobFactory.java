/*
 * Describes the GPT job to the task planner and builds GptJob instances that share one
 * CompletionClient. getInformation supplies the UI metadata: a prompt text area stored as
 * "PROPERTY_REQUEST", a boolean "SuccessCondition" defaulting to true and the result key
 * "gptjob.response". GptJob reads or writes each of these under the same name. getSummary renders
 * the stored prompt and condition for display, and the validate hooks accept every definition.
 */
package com.inet.plugin.chatgpt.taskplanner.job.gptjob;

import com.inet.id.GUID;
import com.inet.plugin.chatgpt.ChatGPTServerPlugin;
import com.inet.plugin.chatgpt.communicator.CompletionClient;
import com.inet.plugin.chatgpt.taskplanner.ApiKeyFields;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GptJobFactory extends JobFactory<GptJob> {

  /**
   * Passed unchanged to each GptJob created, so all jobs from this factory send their requests
   * through the same client.
   */
  private CompletionClient communicator;

  public GptJobFactory(CompletionClient communicator) {
    super("GPTJob");
    this.communicator = communicator;
  }

  @Override
  public List<ResultFlavor> getResultFlavors(JobDefinition jobDefinition) {
    // This job produces no result flavors.
    return new ArrayList<>();
  }

  public JobInfo buildJobInfo(@Nullable GUID guid) {

    // Looked up on the classpath, so the result is null if the image resource is absent.
    URL icon = getClass().getResource("/com/inet/plugin/chatgpt/taskplanner/job/gptjob/chatgpt_32.png");
    String iconCategory = "taskplanner.job.chatgpt";
    String title = ChatGPTServerPlugin.MSG.getMsg("gptjob.name");
    String description = ChatGPTServerPlugin.MSG.getMsg("gptjob.desc");

    // Configuration fields
    List<Field> configFields = new ArrayList<>();
    TextAreaField requestField = new TextAreaField("PROPERTY_REQUEST",
        ChatGPTServerPlugin.MSG.getMsg("gptjob.request"));
    // The request field is wrapped in its own list and handed to ApiKeyFields together with
    // configFields; which fields end up in configFields is decided by that helper.
    ApiKeyFields.addFieldsWhenConfigured(configFields, new ArrayList<Field>() {{
      add(requestField);
    }});

    List<String> resultTypes = new ArrayList<>();
    resultTypes.add("gptjob.response");

    List<Field> conditionFields = new ArrayList<>();
    Field successCondition = new BooleanField("SuccessCondition",
        ChatGPTServerPlugin.MSG.getMsg("gptjob.successCondition"));
    // Preselects the condition so that, for a new job, the condition holds when the reply
    // succeeded; GptJob.evaluateCondition compares this value with its success flag.
    successCondition.setValue("true");
    conditionFields.add(successCondition);

    return new JobInfo(getExtensionName(), title, description, icon, iconCategory, new ConditionInfo(conditionFields),
        configFields, resultTypes);
  }

  @Override
  protected void validateCondition(@Nonnull JobDefinition jobDefinition) throws ValidationException {
    // Every condition is okay
  }

  protected GptJob createJob(@Nonnull JobDefinition jobDefinition, @Nullable GUID guid) {
    return new GptJob(jobDefinition, communicator);
  }

  protected void validateJob(@Nonnull JobDefinition jobDefinition, @Nullable GUID guid) throws ValidationException {
    // Every job is okay
  }

  public JobSummaryInfo buildSummary(@Nonnull JobDefinition jobDefinition) {
    List<SummaryEntry> jobConfig = new ArrayList<>();
    String prompt = jobDefinition.getProperty("PROPERTY_REQUEST");
    // Long prompts are shortened for the summary: a 250-character prompt becomes its first 200
    // characters followed by "...", while a null prompt is passed to the message unchanged.
    if (prompt != null && prompt.length() > 200) {
      prompt = prompt.substring(0, 200) + "...";
    }
    jobConfig.add(new SummaryEntry("", ChatGPTServerPlugin.MSG.getMsg("gptjob.summary", prompt)));

    List<SummaryEntry> conditionConfig = new ArrayList<>();
    ConditionDefinition condition = jobDefinition.getCondition();
    // Without a condition only the prompt entry is listed; otherwise the text depends on whether
    // SuccessCondition parses as true, with a missing value counting as false.
    if (condition != null) {
      if (Boolean.valueOf(condition.getProperties().get("SuccessCondition"))) {
        conditionConfig
            .add(new SummaryEntry(ChatGPTServerPlugin.MSG.getMsg("condition"),
                ChatGPTServerPlugin.MSG.getMsg("gptjob.successCondition")));
      } else {
        conditionConfig
            .add(new SummaryEntry(ChatGPTServerPlugin.MSG.getMsg("condition"),
                ChatGPTServerPlugin.MSG.getMsg("gptjob.successCondition.nope")));
      }
    }

    return new JobSummaryInfo(jobConfig, conditionConfig);
  }

  /**
   * Each framework override from here on only delegates to the matching build, create or validate
   * helper above.
   */
  @Override
  public JobSummaryInfo getSummary(@Nonnull JobDefinition jobDefinition) {
    return buildSummary(jobDefinition);
  }

  @Override
  protected GptJob createInstanceFrom(@Nonnull JobDefinition jobDefinition, @Nullable GUID guid) {
    return createJob(jobDefinition, guid);
  }

  @Override
  protected void validate(@Nonnull JobDefinition jobDefinition, @Nullable GUID guid) throws ValidationException {
    validateJob(jobDefinition, guid);
  }

  @Override
  public JobInfo getInformation(@Nullable GUID guid) {
    return buildJobInfo(guid);
  }
}
