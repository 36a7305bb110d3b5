package com.inet.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.classloader.translations.TranslationKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.cowork.api.CoWorkManager;
import com.inet.helpdesk.core.ai.CancelableExecutor;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.FormulaEvaluator;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.translations.server.model.TranslationsEntry;
import com.inet.translations.server.provider.ExternalTranslationsProvider;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Stand-in for the host server (not part of the plug-ins): the host's own screens as plain JSON calls, for the admin only.
 * <ul>
 * <li>POST /host/task: runs a task {"jobs":[{"extension":..,"properties":{..}}],"actions":[..]}; answers the jobs' values and the errors</li>
 * <li>POST /host/tasks: saves a task {"triggers":[{"extension":..,"properties":{..}}],"jobs":[..],"actions":[..]} and activates its triggers;
 * answers its id. GET /host/tasks?id=..: the last run that a trigger started, null before</li>
 * <li>GET /host/fieldlist?field=..&amp;filter=..&amp;value=..: the value list of a select field of a task form</li>
 * <li>POST /host/config/validate?category=..: validates the changed values {"key":"value"} of a configuration page</li>
 * <li>POST /host/config/save?category=..: validates, then saves them as the configuration page does</li>
 * <li>GET /host/config/value?key=..: a stored configuration value</li>
 * <li>POST /host/config/action?key=..: runs the action (a button of a page) with the entered values {"key":"value"}; answers the messages</li>
 * <li>POST /host/config/selectvalues?key=..&amp;query=..: the choices of a select property for the entered values {"key":"value"}</li>
 * <li>POST /host/chat/channel?name=..: creates a chat channel; POST /host/chat/message?channel=..&amp;parent=.. with the text as body posts a
 * message as the admin (attachment=.. repeatable, ids from POST /host/chat/attachment?name=.. with the content as body); GET /host/chat/messages?channel=..: the channel's messages</li>
 * <li>POST /host/translations?provider=..&amp;from=..&amp;to=.. {"key":"text"}: translates with a translations provider</li>
 * <li>GET /host/formula?function=..&amp;arg=..: calls a user defined function as a report formula does</li>
 * <li>POST /host/tickets?email=.. with the inquiry as body: creates a ticket (from an e-mail when email is given); GET
 * /host/tickets?id=..: a ticket</li>
 * <li>GET /host/templates: the task templates offered to the caller; POST /host/templates?id=..: runs a task made from one</li>
 * <li>GET /host/eventlog?name=..: the entries of an event log; GET /host/eventlog/descriptions: the event logs the statistics
 * page shows, with their columns</li>
 * <li>POST /host/tasks {"jobs":[..],"actions":[..]}: stores a task (answers its id); GET /host/tasks: the stored tasks</li>
 * <li>GET /host/setup: the setup wizard's automatic steps and whether each is due; POST /host/setup: runs the due ones</li>
 * <li>POST /host/executions?clientId=..: starts a cancelable execution of a client; GET: whether it still runs</li>
 * </ul>
 */
public class HostServlet extends HttpServlet {

    private final UserAccount admin;

    public HostServlet( UserAccount admin ) {
        this.admin = admin;
    }

    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        if( UserManager.getInstance().getCurrentUserAccount() != admin ) {
            resp.sendError( HttpServletResponse.SC_UNAUTHORIZED );
            return;
        }
        Json json = new Json();
        String path = String.valueOf( req.getPathInfo() );
        Object answer;
        switch( path ) {
            case "/task":
                answer = runTask( json.fromJson( req.getInputStream(), Map.class ) );
                break;
            case "/tasks":
                if( "POST".equals( req.getMethod() ) ) {
                    try {
                        answer = TaskPlanner.getInstance().addTask( task( json.fromJson( req.getInputStream(), Map.class ) ) );
                    } catch( IllegalArgumentException e ) {
                        resp.setStatus( HttpServletResponse.SC_BAD_REQUEST );
                        answer = Map.of( "error", String.valueOf( e.getMessage() ) );
                    }
                } else if( req.getParameter( "id" ) != null ) {
                    TaskPlanner.Execution run = TaskPlanner.getInstance().getLastRun( GUID.valueOf( req.getParameter( "id" ) ) );
                    answer = run == null ? null : answer( run );
                } else {
                    answer = storedTasks();
                }
                break;
            case "/fieldlist":
                answer = TaskPlanner.getInstance().getFieldEntries( req.getParameter( "field" ), req.getParameter( "filter" ), req.getParameter( "value" ) );
                break;
            case "/config/validate":
            case "/config/save":
                @SuppressWarnings( "unchecked" )
                Map<String, String> changes = json.fromJson( req.getInputStream(), Map.class, String.class, String.class );
                List<ConfigValidationMsg> messages = validate( req.getParameter( "category" ), changes );
                if( path.endsWith( "save" ) ) {
                    if( messages.stream().anyMatch( msg -> msg.getType() == ConfigValidationMsg.Type.Invalid ) ) {
                        resp.setStatus( HttpServletResponse.SC_BAD_REQUEST );
                    } else {
                        save( changes );
                    }
                }
                answer = messages;
                break;
            case "/config/action": {
                @SuppressWarnings( "unchecked" )
                Map<String, String> values = json.fromJson( req.getInputStream(), Map.class, String.class, String.class );
                ConfigStructureSettings settings = new ConfigStructureSettings( values );
                ArrayList<ConfigValidationMsg> actionMessages = new ArrayList<>();
                for( ConfigStructureProvider provider : ServerPluginManager.getInstance().get( ConfigStructureProvider.class ) ) {
                    provider.action( req.getParameter( "key" ), actionMessages, settings );
                }
                answer = actionMessages;
                break;
            }
            case "/config/selectvalues": {
                @SuppressWarnings( "unchecked" )
                Map<String, String> values = json.fromJson( req.getInputStream(), Map.class, String.class, String.class );
                ConfigStructureSettings settings = new ConfigStructureSettings( values );
                answer = null;
                for( ConfigStructureProvider provider : ServerPluginManager.getInstance().get( ConfigStructureProvider.class ) ) {
                    if( answer == null ) {
                        answer = provider.getSelectValues( req.getParameter( "key" ), req.getParameter( "query" ), settings );
                    }
                }
                break;
            }
            case "/config/pages":
                List<Map<String, Object>> pages = new ArrayList<>();
                for( ConfigPage page : ServerPluginManager.getInstance().get( ConfigPage.class ) ) {
                    if( page.isAccessAllowed() ) {
                        Map<String, Object> entry = new LinkedHashMap<>();
                        entry.put( "key", page.getPageKey() );
                        entry.put( "parent", page.getParentKey() );
                        entry.put( "priority", page.getOptionalPriority() );
                        entry.put( "name", page.getShortDisplayName() );
                        entry.put( "template", page.getRelativeTemplateUrl() );
                        entry.put( "groups", page.getIncludedConfigGroups( new ConfigStructure() ) );
                        pages.add( entry );
                    }
                }
                answer = pages;
                break;
            case "/config/value":
                answer = ConfigurationManager.getInstance().getCurrent().get( req.getParameter( "key" ) );
                break;
            case "/chat/channel":
                answer = CoWorkManager.getInstance().createChannel( req.getParameter( "name" ) );
                break;
            case "/chat/message":
                String text = new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
                String[] attachments = req.getParameterValues( "attachment" );
                answer = CoWorkManager.getInstance().addMessage( admin.getID(), GUID.valueOf( req.getParameter( "channel" ) ), null, GUID.valueOf( req.getParameter( "parent" ) ), text,
                                                                 attachments == null ? null : new ArrayList<>( List.of( attachments ).stream().map( GUID::valueOf ).toList() ) );
                break;
            case "/chat/attachment":
                byte[] content = req.getInputStream().readAllBytes();
                answer = CoWorkManager.getInstance().addAttachment( req.getParameter( "name" ), content );
                break;
            case "/chat/messages":
                answer = CoWorkManager.getInstance().getMessages( GUID.valueOf( req.getParameter( "channel" ) ) );
                break;
            case "/translations":
                @SuppressWarnings( "unchecked" )
                Map<String, String> texts = json.fromJson( req.getInputStream(), Map.class, String.class, String.class );
                answer = translate( req.getParameter( "provider" ), req.getParameter( "from" ), req.getParameter( "to" ), texts );
                break;
            case "/formula":
                String[] args = req.getParameterValues( "arg" );
                answer = FormulaEvaluator.call( req.getParameter( "function" ), args == null ? new Object[0] : (Object[])args );
                break;
            case "/tickets":
                String inquiry = new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
                answer = "POST".equals( req.getMethod() ) ? TicketManager.createTicket( req.getParameter( "email" ), inquiry )
                                : TicketManager.getReaderForSystem().getTicket( Integer.parseInt( req.getParameter( "id" ) ) );
                break;
            case "/templates":
                List<Object> templates = new ArrayList<>();
                for( TaskTemplateDefinition template : ServerPluginManager.getInstance().get( TaskTemplateDefinition.class ) ) {
                    if( template.isAvailable() && "POST".equals( req.getMethod() ) && template.getId().equals( req.getParameter( "id" ) ) ) {
                        templates.add( answer( TaskPlanner.getInstance().run( template.getTaskDefinition() ) ) );
                    } else if( template.isAvailable() && !"POST".equals( req.getMethod() ) ) {
                        templates.add( Map.of( "id", template.getId(), "title", template.getTitle() ) );
                    }
                }
                answer = templates;
                break;
            case "/eventlog":
                answer = EventLog.register( req.getParameter( "name" ) ).getEntries();
                break;
            case "/eventlog/descriptions":
                answer = ServerPluginManager.getInstance().get( EventLogDescription.class ).stream().map( EventLogDescription::describe ).toList();
                break;
            case "/setup":
                try {
                    answer = setup( "POST".equals( req.getMethod() ) );
                } catch( StepExecutionException e ) {
                    resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage() );
                    return;
                }
                break;
            case "/executions":
                if( "POST".equals( req.getMethod() ) ) {
                    new CancelableExecutor( req.getParameter( "clientId" ), () -> {} );
                }
                answer = CancelableExecutor.getExecuter( req.getParameter( "clientId" ) ) != null;
                break;
            default:
                resp.sendError( HttpServletResponse.SC_NOT_FOUND );
                return;
        }
        resp.setContentType( "application/json; charset=utf-8" );
        json.toJson( answer, resp.getOutputStream() );
    }

    public static Map<String, Object> runTask( Map<String, Object> request ) {
        return answer( TaskPlanner.getInstance().run( task( request ) ) );
    }

    /** @return the task of a request {"triggers":[..],"jobs":[..],"actions":[..]}, each part {"extension":..,"properties":{..}} */
    @SuppressWarnings( "unchecked" )
    static TaskDefinition task( Map<String, Object> request ) {
        TaskDefinition task = new TaskDefinition( "task" );
        for( Map<String, Object> trigger : (List<Map<String, Object>>)request.getOrDefault( "triggers", List.of() ) ) {
            task.addTrigger( new TriggerDefinition( (String)trigger.get( "extension" ), (Map<String, String>)trigger.get( "properties" ) ) );
        }
        for( Map<String, Object> job : (List<Map<String, Object>>)request.getOrDefault( "jobs", List.of() ) ) {
            task.addJob( new JobDefinition( (String)job.get( "extension" ), (Map<String, String>)job.get( "properties" ) ) );
        }
        for( Map<String, Object> action : (List<Map<String, Object>>)request.getOrDefault( "actions", List.of() ) ) {
            task.addResultAction( new ResultActionDefinition( (String)action.get( "extension" ), (Map<String, String>)action.get( "properties" ) ) );
        }
        return task;
    }

    /** @return the stored tasks, each with its id, jobs and actions as {"extension":..,"properties":{..}} */
    static List<Map<String, Object>> storedTasks() {
        List<Map<String, Object>> tasks = new ArrayList<>();
        for( GUID id : TaskPlanner.getInstance().getAllTaskIDs() ) {
            TaskDefinition task = TaskPlanner.getInstance().getTaskDefinition( id );
            Map<String, Object> stored = new LinkedHashMap<>();
            stored.put( "id", id.toString() );
            stored.put( "jobs", task.getJobs().stream().map( HostServlet::part ).toList() );
            stored.put( "actions", task.getResultActions().stream().map( HostServlet::part ).toList() );
            tasks.add( stored );
        }
        return tasks;
    }

    private static Map<String, Object> part( AbstractDefinition definition ) {
        Map<String, Object> part = new LinkedHashMap<>();
        part.put( "extension", definition.getExtensionName() );
        part.put( "properties", definition.getProperties() );
        return part;
    }

    /**
     * The setup wizard after an update: its automatic steps in the order of their priority.
     * @param run true to execute the due steps and then record the host's version as the one the installation was migrated to
     * @return with run, the keys of the executed steps; else each step's key, name and whether it is due
     * @throws StepExecutionException if a step fails
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public static List<Object> setup( boolean run ) throws StepExecutionException {
        List<AutoSetupStep> steps = ServerPluginManager.getInstance().get( SetupStep.class ).stream().filter( AutoSetupStep.class::isInstance ).map( AutoSetupStep.class::cast )
                                                       .sorted( Comparator.comparingInt( step -> step.getPriority().value() ) ).toList();
        List<Object> answer = new ArrayList<>();
        for( AutoSetupStep step : steps ) {
            boolean due = step.isDue();
            if( !run ) {
                Map<String, Object> shown = new LinkedHashMap<>();
                shown.put( "step", step.stepKey().key() );
                shown.put( "name", step.getStepDisplayName() );
                shown.put( "pending", due );
                answer.add( shown );
            } else if( due ) {
                step.execute( new EmptyStepConfig(), new HashMap<>() );
                answer.add( step.stepKey().key() );
            }
        }
        if( run ) {
            ConfigurationManager.getInstance().getCurrent().put( AutoSetupStep.MIGRATED_VERSION_KEY, AutoSetupStep.HOST_VERSION );
        }
        return answer;
    }

    /** @return the jobs' values and the errors of a run */
    static Map<String, Object> answer( TaskPlanner.Execution execution ) {
        Map<String, Object> answer = new LinkedHashMap<>();
        List<Object> values = new ArrayList<>();
        execution.results().forEach( result -> values.add( result.getMetaData() ) );
        answer.put( "results", values );
        answer.put( "errors", execution.errors() );
        return answer;
    }

    /** Translates the texts {"key":"text"} with the named translations provider; answers {"key":"translation"}. */
    static Map<String, String> translate( String provider, String from, String to, Map<String, String> texts ) throws IOException {
        Map<TranslationKey, TranslationsEntry> entries = new LinkedHashMap<>();
        texts.forEach( ( key, text ) -> entries.put( new TranslationKey( "host", key ), new TranslationsEntry( text ) ) );
        ServerPluginManager.getInstance().getSingleInstanceByName( ExternalTranslationsProvider.class, provider, false ).doTranslation( from, to, entries );
        Map<String, String> answer = new LinkedHashMap<>();
        texts.keySet().forEach( key -> answer.put( key, entries.get( new TranslationKey( "host", key ) ).getTranslation() ) );
        return answer;
    }

    /** Validates the changed values of a configuration page with every provider. */
    public static List<ConfigValidationMsg> validate( String category, Map<String, String> changes ) {
        ConfigStructureSettings settings = new ConfigStructureSettings( changes );
        ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
        for( ConfigStructureProvider provider : ServerPluginManager.getInstance().get( ConfigStructureProvider.class ) ) {
            provider.validate( category, messages, new ArrayList<ConfigConditionAction>(), settings );
        }
        return messages;
    }

    /** Saves the changed values: each is offered to the providers; one that none stores is stored as it is. */
    public static void save( Map<String, String> changes ) {
        ConfigStructureSettings settings = new ConfigStructureSettings( changes );
        List<ConfigStructureProvider> providers = ServerPluginManager.getInstance().get( ConfigStructureProvider.class );
        for( Map.Entry<String, String> change : changes.entrySet() ) {
            boolean saved = false;
            for( ConfigStructureProvider provider : providers ) {
                saved |= provider.save( change.getKey(), change.getValue(), settings ) == ConfigStructure.SaveState.SAVE;
            }
            if( !saved ) {
                settings.save( change.getKey(), change.getValue() );
            }
        }
        ConfigurationManager.getInstance().getCurrent().putAll( new HashMap<>( settings.getSaved() ) );
    }
}
