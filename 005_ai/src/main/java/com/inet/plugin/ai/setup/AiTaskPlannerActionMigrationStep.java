/*
 * Rewrites stored task planner tasks that use the older GPT components so that they use the AI
 * ones. For every task, each "GPTJob" job is replaced by an "AIJob" job with the same properties,
 * uid and a copied condition. In result actions, "[gptjob.response]" placeholders become
 * "[aiquery.response]" and "result.gptcategorize" is renamed to "result.aicategorize". Every task
 * that has a definition is then written back through updateTask. hasPendingTasks returns true
 * unconditionally, so whether the step runs depends on getMigrationVersion.
 */
package com.inet.plugin.ai.setup;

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
 * Migrates old TaskPlanner components that were relying on ChatGPT
 */
public class AiTaskPlannerActionMigrationStep extends AutoSetupStep<EmptyStepConfig>
{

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
    return true;
  }

  @Override
  public void execute( EmptyStepConfig config, Map<String, String> bundleOverrides )
    throws StepExecutionException
  {
    // Blocks before any task is read, reporting through this step's progress listener.
    waitForUserManager();

    // Obtained through a protected method, so a subclass can return a different planner.
    TaskPlanner taskPlanner = getTaskPlanner();

    // The raw cast lets the loop type the IDs as GUID; it is unchecked.
    for( GUID taskId : (List<GUID>)(List)taskPlanner.getAllTaskIDs() ) {
      TaskDefinition taskDefinition = taskPlanner.getTaskDefinition( taskId );

      // A task without a definition is skipped and not written back.
      if( taskDefinition == null ) {
        continue;
      }

      // copy to separate list, as otherwise we modify the foreach list we are iterating
      for( JobDefinition jobDefinition : new ArrayList<>( taskDefinition.getJobs() ) ) {
        // Matching is exact and case-sensitive on the extension name.
        if( "GPTJob".equals( jobDefinition.getExtensionName() ) ) {
          // copy values of old gpt job
          JobDefinition jobDefinition2 = new JobDefinition( "AIJob", jobDefinition.getProperties() );
          // Keeping the uid lets the replacement keep the old job's identity within the task.
          jobDefinition2.setUid( jobDefinition.getUid() );

          // this makes a deep copy of the condition
          jobDefinition2.setCondition( jobDefinition.getCondition() == null ? null
                                         : jobDefinition.getCondition().copyDefinition() );

          // The old job is removed before its replacement is added, so the task never holds both.
          taskDefinition.removeJob( jobDefinition );
          taskDefinition.addJob( jobDefinition2 );
        }
      }

      // Iterates over a copy because matching actions are removed from and added to the task
      // inside the loop.
      for( ResultActionDefinition resultActionDefinition : new ArrayList<>( taskDefinition.getResultActions() ) ) {

        Map<String, String> resultActionDefinitionProperties = resultActionDefinition.getProperties();

        // the flag needs to be mutable, since it is updated inside the lambda
        AtomicBoolean hasChanged = new AtomicBoolean( false );
        // Builds a new property map rather than editing the stored one. Collectors.toMap rejects
        // null values, so a null value is mapped to "".
        Map<String, String> updatedResultActionProperties = resultActionDefinitionProperties.entrySet()
                                                                                            .stream()
                                                                                            .collect( Collectors.toMap(
                                                                                              Map.Entry::getKey,
                                                                                              entry -> {
                                                                                                String resultActionString =
                                                                                                  entry.getValue();
                                                                                                if( resultActionString != null ) {
                                                                                                  // The concatenated pattern is the regex
                                                                                                  // \[gptjob.response], where the dot matches any
                                                                                                  // character. "Answer: [gptjob.response]" becomes
                                                                                                  // "Answer: [aiquery.response]", and the match is
                                                                                                  // case-sensitive.
                                                                                                  String update =
                                                                                                    resultActionString.replaceAll(
                                                                                                      "\\[gptjob" +
                                                                                                      ".response]",
                                                                                                      "[aiquery.response]" );
                                                                                                  // Or-ing keeps the flag true once any entry has
                                                                                                  // changed. A null value turned into "" does not set
                                                                                                  // it.
                                                                                                  hasChanged.set(
                                                                                                    hasChanged.get() ||
                                                                                                    !update.equals(
                                                                                                      resultActionString ) );
                                                                                                  return update;
                                                                                                } else {
                                                                                                  return "";
                                                                                                }
                                                                                              } ) );

        String name = resultActionDefinition.getExtensionName();

        // A rename alone is enough to rebuild the action, even when no property text changed.
        if( "result.gptcategorize".equals( name ) ) {
          name = "result.aicategorize";
          hasChanged.set( true );
        }

        // Unchanged actions stay as they are. Changed ones are replaced by a new definition with
        // the same uid, holding the rewritten properties.
        if( hasChanged.get() ) {
          ResultActionDefinition newRad = new ResultActionDefinition( name, updatedResultActionProperties );
          newRad.setUid( resultActionDefinition.getUid() );
          taskDefinition.removeResultAction( resultActionDefinition );
          taskDefinition.addResultAction( newRad );
        }
      }

      // write back changes
      taskPlanner.updateTask( taskId, taskDefinition );
    }
  }

  protected TaskPlanner getTaskPlanner()
  {
    return TaskPlanner.getInstance();
  }


  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 7984 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig emptyConfig )
  {
    return () -> AIServerPlugin.MSG.getMsg( "ai.migratingOldTaskPlannerComponents" );
  }

  @Override
  public @Nullable Version getMigrationVersion()
  {
    // If a last migrated version of "helpdesk" is known and 24.4.64 is higher than it, the method
    // returns null. For example, a last version of 24.4.0 gives null, while 25.0 or no known
    // version gives 24.4.64.
    Version lastVersion = getLastMigratedVersionOf( "helpdesk" );
    final Version aiMigrationStartVersion = new Version( "24.4.64" );
    if( lastVersion != null ) {
      if( aiMigrationStartVersion.isHigherThan( lastVersion ) ) {
        return null;
      }
    }
    return aiMigrationStartVersion;
  }

  protected void waitForUserManager()
  {
    // Passes this step to UserManagerWait along with its progress listener.
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
  }
}
