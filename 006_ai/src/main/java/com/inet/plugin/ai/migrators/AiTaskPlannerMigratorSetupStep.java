/*
 * Rewrites the stored task planner tasks from GPT components to AI components. GPTJob jobs become
 * AIJob jobs, [gptjob.response] placeholders in result action properties become
 * [aiquery.response], and result.gptcategorize actions become result.aicategorize. execute
 * delegates to migrateTaskPlannerComponents, which waits for the user manager, walks every task ID
 * and saves each task back through updateTask. getMigrationVersion returns no version when the
 * last migrated helpdesk version is older than 24.4.64.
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
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Setup step that migrates GPT task planner jobs and result actions to their AI counterparts
 */
public class AiTaskPlannerMigratorSetupStep extends AutoSetupStep<EmptyStepConfig> {

  /**
   * StepKey
   */
  public static final StepKey taskPlannerStepKey = new StepKey( "AITaskPlannerActionMigratorSetupStep" );

  @Override
  public StepKey stepKey() {
    return taskPlannerStepKey;
  }

  @Override
  public String getStepDisplayName() {
    return AIServerPlugin.MSG.getMsg( "ai.migratingOldTaskPlannerComponents" );
  }

  @Override
  public boolean hasPendingTasks() {
    // Returns true on every call, without looking at the stored tasks.
    return true;
  }

  @Override
  public void execute( EmptyStepConfig stepConfiguration, Map globalData ) throws StepExecutionException {
    migrateTaskPlannerComponents( stepConfiguration, globalData );
  }

  /**
   * Update the task planner gpt job to the new ai job and rename gpt placeholders to ai
   *
   * @param stepConfiguration stepConfiguration
   * @param globalData        globalData
   * @throws StepExecutionException in case of an error, the setup is aborted
   */
  @SuppressWarnings( "WeakerAccess" )
  public void migrateTaskPlannerComponents( EmptyStepConfig stepConfiguration, Map globalData )
    throws StepExecutionException {
    // Blocks until the user manager is available, so no task is read before that.
    waitForUserManager();

    TaskPlanner taskPlanner = getTaskPlanner();
    for( GUID guid : taskPlanner.getAllTaskIDs() ) {
      TaskDefinition taskDefinition = taskPlanner.getTaskDefinition( guid );
      // Tasks without a definition are skipped and never passed to updateTask.
      if( taskDefinition == null ) {
        continue;
      }

      // Update gpt jobs to ai jobs
      for( JobDefinition job : new ArrayList<>( taskDefinition.getJobs() ) ) {
        // The enclosing loop runs over a copy of the job list, because this body removes and adds
        // jobs on the same definition.
        if( "GPTJob".equals( job.getExtensionName() ) ) {
          // The replacement takes over the properties and uid, and a copy of the condition or
          // null, so only the extension name differs.
          JobDefinition replacement = new JobDefinition( "AIJob", job.getProperties() );
          replacement.setUid( job.getUid() );
          replacement.setCondition(
            job.getCondition() == null ? null : job.getCondition().copyDefinition() );

          taskDefinition.removeJob( job );
          taskDefinition.addJob( replacement );
        }
      }

      // Update the response placeholder for all result actions
      for( ResultActionDefinition action : new ArrayList<>( taskDefinition.getResultActions() ) ) {

        // Collectors.toMap throws on null values, so null properties are mapped to an empty
        // string, which does not count as a modification. For example, "Result: [gptjob.response]"
        // becomes "Result: [aiquery.response]" and sets modified. The AtomicBoolean lets the
        // lambda record a change.
        Map<String, String> properties = action.getProperties();
        AtomicBoolean modified = new AtomicBoolean( false );
        Map<String, String> replaced = properties.entrySet()
                                                 .stream()
                                                 .collect( Collectors.toMap( Map.Entry::getKey, e -> {
                                                   String value = e.getValue();
                                                   if( value != null ) {
                                                     String replacedValue = value.replaceAll( "\\[gptjob.response]",
                                                                                              "[aiquery.response]" );
                                                     modified.set( modified.get()
                                                                   || !replacedValue.equals( value ) );
                                                     return replacedValue;
                                                   }
                                                   return "";
                                                 } ) );

        String extensionName = action.getExtensionName();
        // A renamed categorize action is replaced even when none of its property values changed.
        if( "result.gptcategorize".equals( extensionName ) ) {
          extensionName = "result.aicategorize";
          modified.set( true );
        }

        // Actions with no change are left in place. A replaced action gets the rewritten map, in
        // which null values have become empty strings.
        if( modified.get() ) {
          ResultActionDefinition replacement = new ResultActionDefinition( extensionName, replaced );
          replacement.setUid( action.getUid() );

          taskDefinition.removeResultAction( action );
          taskDefinition.addResultAction( replacement );
        }
      }

      // Every task with a definition is written back, even if nothing in it changed.
      taskPlanner.updateTask( guid, taskDefinition );
    }
  }

  /**
   * @return the TaskPlanner server API instance
   */
  protected TaskPlanner getTaskPlanner() {
    // Kept in a protected method so a subclass can supply another TaskPlanner instance.
    return TaskPlanner.getInstance();
  }

  @Override
  public SetupStepPriority getPriority() {
    return new SetupStepPriority( 7984 );
  }

  /**
   * @param stepConfiguration stepConfiguration
   * @return the info message shown while the step executes
   */
  public InfoMessageGetter createInfoMessage( EmptyStepConfig stepConfiguration ) {
    return () -> AIServerPlugin.MSG.getMsg( "ai.migratingOldTaskPlannerComponents" );
  }

  /**
   * {@inheritDoc}
   * <p>
   * Returns no version if the last migrated helpdesk version is older than 24.4.64.
   */
  @Nullable
  @Override
  public Version getMigrationVersion() {
    Version version = getLastMigratedVersionOf( "helpdesk" );
    // If the last migrated helpdesk version is 24.4.10, then 24.4.64 is higher and null is
    // returned. If it is 24.4.64 or later, or there is no record, 24.4.64 is returned.
    if( version != null && new Version( "24.4.64" ).isHigherThan( version ) ) {
      return null;
    }
    return new Version( "24.4.64" );
  }

  /**
   * Wait for the userManager.
   */
  protected void waitForUserManager() {
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfiguration ) {
    return createInfoMessage( stepConfiguration );
  }
}
