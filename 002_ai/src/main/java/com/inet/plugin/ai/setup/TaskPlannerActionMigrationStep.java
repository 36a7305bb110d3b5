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
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Looks for GPTJobs in the task planner and converts them to AIJobs.
 */
@SuppressWarnings( "removal" )
public class TaskPlannerActionMigrationStep extends AutoSetupStep<EmptyStepConfig> {

    /**
     * The definition of the TaskPlannerActionMigrationStep.
     */
    public static final StepKey taskPlannerMigrationKey = new StepKey( "AITaskPlannerActionMigratorSetupStep" );

    /**
     * {@inheritDoc}
     */
    @Override
    public StepKey stepKey() {
        return taskPlannerMigrationKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStepDisplayName() {
        return AIServerPlugin.MSG.getMsg( "ai.migratingOldTaskPlannerComponents" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPendingTasks() {
        // This step never reports itself as finished; whether it runs depends on
        // getMigrationVersion.
        return true;
    }

    /**
     * Looks for and updates all GPTJob and legacy result actions in the task planner.
     *
     * @param stepConfig the step configuration
     * @param resolvedProperties the resolved properties
     * @throws StepExecutionException if the step fails
     */
    @SuppressWarnings( "deprecation" )
    public void migrateTaskComponents( EmptyStepConfig stepConfig, Map<String, String> resolvedProperties ) throws StepExecutionException {
        // This blocks until the User Manager veto is resolved, before any task is read or written.
        waitForUserManager();
        TaskPlanner taskPlanner = getTaskPlanner();
        // Go through each of the task planner jobs and change any GPT Jobs to AIJobs
        for( GUID guid : taskPlanner.getAllTaskIDs() ) {
            TaskDefinition task = taskPlanner.getTaskDefinition( guid );
            if( task == null ) {
                // Skip tasks that no longer exist
                continue;
            }
            // The loop walks a copy, so removeJob and addJob inside it don't alter the list being
            // iterated.
            for( JobDefinition job : new ArrayList<>( task.getJobs() ) ) {
                if( "GPTJob".equals( job.getExtensionName() ) ) {
                    // ok, convert it
                    JobDefinition newJob = new JobDefinition( "AIJob", job.getProperties() );
                    newJob.setUid( job.getUid() );
                    newJob.setCondition( job.getCondition() == null ? null : job.getCondition().copyDefinition() );
                    task.removeJob( job );
                    task.addJob( newJob );
                }
            }
            // Also check the result actions
            for( ResultActionDefinition action : new ArrayList<>( task.getResultActions() ) ) {
                Map<String, String> oldproperties = action.getProperties();
                // Replace the old GPT job response placeholder in all property values
                AtomicBoolean actionneedsupdate = new AtomicBoolean( false );
                Map<String, String> updatedProperties = oldproperties.entrySet().stream()
                        .collect( Collectors.toMap( Map.Entry::getKey, entry -> {
                            String value = entry.getValue();
                            if( value != null ) {
                                // For example, "Result: [gptjob.response]" becomes "Result:
                                // [aiquery.response]"; every occurrence in the value is replaced.
                                String replacement = value.replaceAll( "\\[gptjob.response]", "[aiquery.response]" );
                                // An AtomicBoolean is used because the lambda cannot assign a
                                // local variable. Once any value changes, the flag stays true.
                                actionneedsupdate.set( actionneedsupdate.get() || !replacement.equals( value ) );
                                return replacement;
                            }
                            return "";
                        } ) );
                // And also check for the gpt categorization
                String actionExtensionName = action.getExtensionName();
                // Renaming the extension forces a rebuild even when no placeholder was found.
                if( "result.gptcategorize".equals( actionExtensionName ) ) {
                    actionExtensionName = "result.aicategorize";
                    actionneedsupdate.set( true );
                }
                if( actionneedsupdate.get() ) {
                    ResultActionDefinition newaction = new ResultActionDefinition( actionExtensionName, updatedProperties );
                    // The uid is kept so the rebuilt action keeps the identity of the one it
                    // replaces.
                    newaction.setUid( action.getUid() );
                    task.removeResultAction( action );
                    task.addResultAction( newaction );
                }
            }
            // Every existing task is written back, including tasks where nothing was converted.
            taskPlanner.updateTask( guid, task );
        }
    }

    /**
     * Get the task planner object.
     *
     * @return TaskPlanner object.
     */
    protected TaskPlanner getTaskPlanner() {
        // The migration obtains the planner only through this method.
        return TaskPlanner.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority( 7984 );
    }

    /**
     * Returns the message shown while this step is executed.
     *
     * @param stepConfig the step configuration
     * @return the info message getter
     */
    public InfoMessageGetter infoMessage( EmptyStepConfig stepConfig ) {
        return () -> AIServerPlugin.MSG.getMsg( "ai.migratingOldTaskPlannerComponents" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable Version getMigrationVersion() {
        Version hdversion = getLastMigratedVersionOf( "helpdesk" );
        // Example: if helpdesk was last migrated at 24.4.10, this returns null. At 24.4.64 or
        // later, or with no recorded version, it returns 24.4.64.
        if( hdversion != null && new Version( "24.4.64" ).isHigherThan( hdversion ) ) {
            return null;
        }
        return new Version( "24.4.64" );
    }

    /**
     * Wait for veto if User Manager is still active.
     */
    protected void waitForUserManager() {
        UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration ) {
        return infoMessage( (EmptyStepConfig)configuration );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( EmptyStepConfig configuration, Map map ) throws StepExecutionException {
        migrateTaskComponents( (EmptyStepConfig)configuration, map );
    }
}
