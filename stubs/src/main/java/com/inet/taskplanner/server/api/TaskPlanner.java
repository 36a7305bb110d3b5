package com.inet.taskplanner.server.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.job.FileJobFactory;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Stand-in for the host server (not part of the plug-ins): the task store and the part of the task planner that runs a task on demand: each job through its factory, then each
 * result action with the jobs' results. A stored task's triggers are activated; when one fires, the task runs with the values it hands over.
 * Its own job is {@link FileJobFactory FileJob}.
 */
public class TaskPlanner {

    public static final Permission PERMISSION_TASKPLANNER = Permission.valueOfExistingOrCreate( "taskplanner" );

    private static final TaskPlanner INSTANCE = new TaskPlanner();

    private final Map<GUID, TaskDefinition> tasks = new LinkedHashMap<>();

    /** What a run gave: the jobs' results and the errors of jobs and actions. */
    public record Execution( List<JobResultContainer> results, List<String> errors ) {
    }

    public static TaskPlanner getInstance() {
        return INSTANCE;
    }

    private final Map<GUID, Execution> lastRuns = new HashMap<>();

    /**
     * Stores a task and activates its triggers (a trigger whose factory is not registered stays inactive).
     * @throws IllegalArgumentException if a trigger's definition is not valid; the task is not stored then
     */
    @SuppressWarnings( "rawtypes" )
    public GUID addTask( TaskDefinition task ) {
        GUID id = GUID.generateNew();
        List<Trigger> triggers = new ArrayList<>();
        for( TriggerDefinition definition : task.getTriggers() ) {
            TriggerFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName( TriggerFactory.class, definition.getExtensionName(), false );
            if( factory != null ) {
                try {
                    triggers.add( factory.createTrigger( definition, UserManager.getInstance().getCurrentUserAccountID() ) );
                } catch( ValidationException e ) {
                    throw new IllegalArgumentException( e.getMessage(), e );
                }
            }
        }
        synchronized( this ) {
            tasks.put( id, task );
        }
        for( Trigger trigger : triggers ) {
            trigger.activate( id, values -> {
                Execution execution = run( getTaskDefinition( id ), values );
                synchronized( this ) {
                    lastRuns.put( id, execution );
                }
            } );
        }
        return id;
    }

    /** Host part: registers the task planner's own jobs. */
    public static void registerHostExtensions( ServerPluginManager spm ) {
        spm.register( JobFactory.class, new FileJobFactory() );
    }

    /** @return the last run of a task that a trigger started, null if none */
    public synchronized Execution getLastRun( GUID id ) {
        return lastRuns.get( id );
    }

    /** Runs a task with the values its trigger handed over: each {name} in the properties of its jobs and actions becomes the value. */
    public Execution run( TaskDefinition task, Map<String, String> values ) {
        TaskDefinition resolved = new TaskDefinition( task.getName() );
        for( JobDefinition job : task.getJobs() ) {
            JobDefinition copy = new JobDefinition( job.getExtensionName(), resolve( job.getProperties(), values ) );
            copy.setCondition( job.getCondition() );
            resolved.addJob( copy );
        }
        for( ResultActionDefinition action : task.getResultActions() ) {
            resolved.addResultAction( new ResultActionDefinition( action.getExtensionName(), resolve( action.getProperties(), values ) ) );
        }
        return run( resolved );
    }

    private static Map<String, String> resolve( Map<String, String> properties, Map<String, String> values ) {
        Map<String, String> resolved = new HashMap<>();
        for( Map.Entry<String, String> property : properties.entrySet() ) {
            String value = property.getValue();
            for( Map.Entry<String, String> entry : values == null ? Map.<String, String> of().entrySet() : values.entrySet() ) {
                value = value == null ? null : value.replace( "{" + entry.getKey() + "}", entry.getValue() );
            }
            resolved.put( property.getKey(), value );
        }
        return resolved;
    }

    public synchronized TaskDefinition getTaskDefinition( GUID id ) {
        return tasks.get( id );
    }

    public synchronized List<GUID> getAllTaskIDs() {
        return new ArrayList<>( tasks.keySet() );
    }

    public synchronized void updateTask( GUID id, TaskDefinition task ) {
        tasks.put( id, task );
    }

    public Execution runTask( GUID id ) {
        return run( getTaskDefinition( id ) );
    }

    @SuppressWarnings( "rawtypes" )
    public Execution run( TaskDefinition task ) {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        GUID user = UserManager.getInstance().getCurrentUserAccountID();
        List<JobResultContainer> results = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for( JobDefinition definition : task.getJobs() ) {
            JobFactory factory = spm.getSingleInstanceByName( JobFactory.class, definition.getExtensionName(), false );
            if( factory == null ) {
                errors.add( definition.getExtensionName() + ": not available" );
                continue;
            }
            try {
                Job job = factory.createValidatedJob( definition, user );
                if( job.isConditionMet() ) {
                    results.add( job.execute() );
                }
            } catch( Exception e ) {
                errors.add( definition.getExtensionName() + ": " + e.getMessage() );
            }
        }
        for( ResultActionDefinition definition : task.getResultActions() ) {
            ResultActionFactory factory = spm.getSingleInstanceByName( ResultActionFactory.class, definition.getExtensionName(), false );
            if( factory == null ) {
                errors.add( definition.getExtensionName() + ": not available" );
                continue;
            }
            try {
                ResultAction action = factory.createValidatedAction( definition, user );
                action.execute( results );
            } catch( Exception e ) {
                errors.add( definition.getExtensionName() + ": " + e.getMessage() );
            }
        }
        return new Execution( results, errors );
    }

    /** @return the value list of a select field: the first list that a registered generator gives */
    public List<DataEntry> getFieldEntries( String fieldName, String filter, String currentValue ) {
        for( TaskFieldListGenerator generator : ServerPluginManager.getInstance().get( TaskFieldListGenerator.class ) ) {
            List<DataEntry> entries = generator.getEntriesFor( fieldName, filter, currentValue );
            if( entries != null ) {
                return entries;
            }
        }
        return null;
    }
}
