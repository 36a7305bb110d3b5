/*
 * A setup-wizard step that moves stored task planner tasks from GPT components to AI components.
 * execute delegates to migrateTaskPlannerComponents. That method waits for the user manager and
 * then goes through every task ID. In each task it replaces "GPTJob" jobs with "AIJob" jobs and
 * rewrites result actions that use the GPT response placeholder or the GPT categorize type. Each
 * task it can read is then written back. getMigrationVersion decides, from the version helpdesk
 * was last migrated with, whether a migration version is reported.
 */
package com.inet.plugin.ai.migrators;

import com.inet.id.GUID;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.shared.utils.Version;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Migrates the task planner jobs and result actions of the old GPT components to the AI components.
 */
public class AiTaskPlannerMigratorStep extends AutoSetupStep<EmptyStepConfig> {

  public static final StepKey STEP_KEY = new StepKey("AITaskPlannerActionMigratorSetupStep");

  @Override
  public StepKey stepKey() {
    return STEP_KEY;
  }

  @Override
  public String getStepDisplayName() {
    return AIServerPlugin.MSG.getMsg("ai.migratingOldTaskPlannerComponents");
  }

  @Override
  public boolean hasPendingTasks() {
    // Reports pending work unconditionally, without looking at the stored tasks.
    return true;
  }

  public void migrateTaskPlannerComponents(EmptyStepConfig emptyStepConfig, Map<String, String> map) throws StepExecutionException {
    // Blocks until the user manager is available, before any task is read.
    waitForUserManager();
    TaskPlanner taskPlanner = getTaskPlanner();
    List<GUID> tasks = taskPlanner.getAllTaskIDs();
    for (GUID guid : tasks) {
      TaskDefinition taskDefinition = taskPlanner.getTaskDefinition(guid);
      // A task ID whose definition cannot be read is skipped and not written back.
      if (taskDefinition == null) {
        continue;
      }

      // Loops over a snapshot, so the removeJob and addJob calls below do not change the list
      // being iterated.
      final List<JobDefinition> alJobs = new ArrayList<>(taskDefinition.getJobs());
      for (JobDefinition jobDefinition : alJobs) {
        if ("GPTJob".equals(jobDefinition.getExtensionName())) {
          // The replacement keeps the properties, the uid and a copy of the condition. Because
          // addJob runs after removeJob, the job's position in the task may change.
          final JobDefinition newDef = new JobDefinition("AIJob", jobDefinition.getProperties());
          newDef.setUid(jobDefinition.getUid());
          newDef.setCondition(jobDefinition.getCondition() == null ? null : jobDefinition.getCondition().copyDefinition());
          taskDefinition.removeJob(jobDefinition);
          taskDefinition.addJob(newDef);
        }
      }

      final List<ResultActionDefinition> alResults = new ArrayList<>(taskDefinition.getResultActions());
      for (ResultActionDefinition resultActionDefinition : alResults) {
        final Map<String, String> properties = resultActionDefinition.getProperties();
        final AtomicBoolean changed = new AtomicBoolean(false);
        // Example: "Answer: [gptjob.response]" becomes "Answer: [aiquery.response]" and marks the
        // action as changed. Null values become "", because Collectors.toMap rejects null values.
        // That alone does not mark a change.
        Map<String, String> newProps = properties.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> {
          String v = e.getValue();
          if (v != null) {
            String result = v.replaceAll("\\[gptjob.response]", "[aiquery.response]");
            changed.set(changed.get() || !result.equals(v));
            return result;
          }
          return "";
        }));
        String newType = resultActionDefinition.getExtensionName();
        // The categorize action type is renamed even when no property changed.
        if ("result.gptcategorize".equals(newType)) {
          newType = "result.aicategorize";
          changed.set(true);
        }
        // Untouched actions are left as they are. Changed ones are rebuilt with the same uid and
        // re-added after removal.
        if (changed.get()) {
          final ResultActionDefinition newDef = new ResultActionDefinition(newType, newProps);
          newDef.setUid(resultActionDefinition.getUid());
          taskDefinition.removeResultAction(resultActionDefinition);
          taskDefinition.addResultAction(newDef);
        }
      }

      // Runs for every readable task, including ones where nothing was replaced.
      taskPlanner.updateTask(guid, taskDefinition);
    }
  }

  protected TaskPlanner getTaskPlanner() {
    return TaskPlanner.getInstance();
  }

  @Override
  public SetupStepPriority getPriority() {
    return new SetupStepPriority(7984);
  }

  public InfoMessageGetter createInfoMessage(EmptyStepConfig config) {
    return () -> AIServerPlugin.MSG.getMsg("ai.migratingOldTaskPlannerComponents");
  }

  @Nullable
  @Override
  public Version getMigrationVersion() {
    // If no helpdesk version is recorded, the method falls through and returns the fixed version.
    // For example, a recorded 24.4.10 gives null, while 24.4.64 or higher gives the fixed version.
    Version requestVersion = getLastMigratedVersionOf("helpdesk");
    // no migration version if helpdesk was last migrated with a version below 24.4.64
    if (requestVersion != null && new Version("24.4.64").isHigherThan(requestVersion)) {
      return null;
    }
    return new Version("24.4.64");
  }

  protected void waitForUserManager() {
    UserManagerWait.waitForUserManagerVeto(getStepExecutionProgressListener(), this);
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfiguration) {
    return createInfoMessage((EmptyStepConfig) stepConfiguration);
  }

  @Override
  public void execute(EmptyStepConfig stepConfiguration, Map map) throws StepExecutionException {
    // All the work happens in migrateTaskPlannerComponents; the map is passed along but not read.
    migrateTaskPlannerComponents((EmptyStepConfig) stepConfiguration, map);
  }
}
