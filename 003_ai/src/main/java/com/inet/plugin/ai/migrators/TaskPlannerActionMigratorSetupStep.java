/*
 * Setup step that rewrites Task Planner tasks from the old GPT component names to the AI ones.
 * execute waits for the user manager and then walks every task. It replaces "GPTJob" jobs with
 * "AIJob" jobs that keep the properties, uid and a copy of the condition. It rebuilds result
 * actions that reference [gptjob.response] or use result.gptcategorize. Each task with a
 * definition is saved through updateTask. getMigrationVersion uses the helpdesk migration version
 * to decide which version it reports.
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
 * Migrates {@link JobDefinition} and {@link ResultActionDefinition} components from the Task Planner which make use
 * of the old GPT job, its response variable or the old GPT categorize action.
 *
 */
public class TaskPlannerActionMigratorSetupStep extends AutoSetupStep<EmptyStepConfig>
{

  /**
   * The key for the setup step.
   */
  public static final StepKey STEP_KEY = new StepKey( "AITaskPlannerActionMigratorSetupStep" );

  @Override
  public StepKey stepKey()
  {
    return STEP_KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return AIServerPlugin.MSG.getMsg( "ai.migratingOldTaskPlannerComponents" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Always reports pending work; getMigrationVersion is what limits when the step applies.
    return true;
  }

  /**
   * Waits for the user manager, then processes every task ID. Tasks whose definition is null are
   * skipped, and every other task is saved even when nothing changed.
   */
  public void migrateTasks( EmptyStepConfig configuration, Map<String, String> old ) throws StepExecutionException
  {
    waitForUserManager();
    TaskPlanner taskPlanner = getTaskPlanner();
    List<GUID> allTasks = (List<GUID>) (List) taskPlanner.getAllTaskIDs();
    for( GUID task : allTasks ) {
      TaskDefinition taskDefinition = taskPlanner.getTaskDefinition( task );
      if( taskDefinition == null ) {
        continue;
      }
      // Iterates over a copy because the loop body removes and adds jobs on the same definition.
      for( JobDefinition job : new ArrayList<>( taskDefinition.getJobs() ) ) {

        if( "GPTJob".equals( job.getExtensionName() ) ) {
          JobDefinition newJob = new JobDefinition( "AIJob", job.getProperties() );
          newJob.setUid( job.getUid() );
          // The condition is copied rather than shared with the job being removed.
          newJob.setCondition( job.getCondition() == null ? null : job.getCondition().copyDefinition() );
          taskDefinition.removeJob( job );
          taskDefinition.addJob( newJob );
        }
      }

      for( ResultActionDefinition resultAction : new ArrayList<>( taskDefinition.getResultActions() ) ) {
        Map<String, String> properties = resultAction.getProperties();
        // An AtomicBoolean is used because the lambda below can only capture effectively final
        // variables, yet it must record whether any value changed.
        AtomicBoolean update = new AtomicBoolean( false );

        // Every property is rebuilt, and null values become "" because Collectors.toMap rejects
        // null values. Example: "Send [gptjob.response]" becomes "Send [aiquery.response]" and
        // sets update.
        Map<String, String> newProperties = properties.entrySet().stream().collect( Collectors.toMap(
            Map.Entry::getKey, entry -> {
              String value = entry.getValue();
              if( value != null ) {
                String newValue = value.replaceAll( "\\[gptjob.response]", "[aiquery.response]" );
                update.set( update.get() || !newValue.equals( value ) );
                return newValue;
              }
              return "";
            } ) );

        // Only the categorize action is renamed; every other extension keeps its name.
        String extensionName =
            "result.gptcategorize".equals( resultAction.getExtensionName() ) ?
                "result.aicategorize" :
                resultAction.getExtensionName();
        // The rename alone forces a replacement, even when no property text changed.
        if( "result.gptcategorize".equals( resultAction.getExtensionName() ) ) {
          update.set( true );
        }

        // Actions with no change are left in place. Changed ones are replaced by a new definition
        // that keeps the old uid.
        if( update.get() ) {
          ResultActionDefinition newResultAction = new ResultActionDefinition( extensionName, newProperties );
          newResultAction.setUid( resultAction.getUid() );
          taskDefinition.removeResultAction( resultAction );
          taskDefinition.addResultAction( newResultAction );
        }
      }
      // Saved for every task that has a definition, whether or not a job or action was replaced.
      taskPlanner.updateTask( task, taskDefinition );
    }
  }

  /**
   *
   * @return the singleton instance of the {@link TaskPlanner} service
   */
  protected TaskPlanner getTaskPlanner()
  {
    return TaskPlanner.getInstance();
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 7984 );
  }

  /**
   * Shows the same localized text as the step's display name while the step runs.
   */
  public InfoMessageGetter createInfoMessage( EmptyStepConfig configuration )
  {
    return () -> AIServerPlugin.MSG.getMsg( "ai.migratingOldTaskPlannerComponents" );
  }

  @Override
  @Nullable
  public Version getMigrationVersion()
  {
    // Example: if helpdesk was last migrated at 24.4.10, then 24.4.64 is higher and null is
    // returned. If it was migrated at 24.5.0 or has no record, 24.4.64 is returned.
    Version lastMigratedVersion = getLastMigratedVersionOf( "helpdesk" );
    if( lastMigratedVersion != null && new Version( "24.4.64" ).isHigherThan( lastMigratedVersion ) ) {
      return null;
    }
    return new Version( "24.4.64" );
  }

  /**
   * Waits until the user manager is available.
   */
  protected void waitForUserManager()
  {
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
  }

  @Override public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig previousConfig )
  {
    return createInfoMessage( (EmptyStepConfig) previousConfig );
  }

  @Override public void execute( EmptyStepConfig config,
                                 Map webParams ) throws StepExecutionException
  {
    migrateTasks( (EmptyStepConfig) config, webParams );
  }
}
