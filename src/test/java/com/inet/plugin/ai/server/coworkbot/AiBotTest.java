/*
 * Starts the outside services and a host with GPT and Gemini providers and a TypeSafe URL and key,
 * and keeps the host's live Configuration in CONFIG so that tests can change settings and restore
 * them in finally blocks. Chat-bot tests post messages as the host admin and poll, with answer,
 * for the first message whose parent is the question. Task-planner tests run jobs, triggers,
 * actions and templates through TaskPlanner and read the result metadata. Helpers build AI tools
 * from a supplier, slash-command settings and conversation-step strings. Tools added at runtime
 * are registered with DynamicExtensionManager and unregistered again in finally blocks.
 */
package com.inet.plugin.ai.server.coworkbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkMessageListener;
import com.inet.cowork.api.commands.CommandDescription;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolEvent;
import com.inet.plugin.ai.api.AIToolEventScope;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.api.StreamChunk;
import com.inet.plugin.ai.server.taskplanner.TaskPlannerToolUtils;
import com.inet.plugin.ai.server.taskplanner.action.categorizeaction.CategorizeAction;
import com.inet.plugin.ai.structure.AIConnectionStoreImpl;
import com.inet.stub.Launcher;
import com.inet.stub.services.OutsideServices;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/** Jobs of the AI plug-in, started as the launcher starts it, against the LLM and TypeSafe stand-ins. */
public class AiBotTest {

    private static Server services;

    private static Launcher.Host host;

    /** The configuration the started host reads. */
    private static Configuration CONFIG;

    @BeforeAll
    static void start() throws Exception {
        services = OutsideServices.start( 0 );
        String base = "http://127.0.0.1:" + OutsideServices.port( services );
        List<Map<String, String>> providers = List.of( Map.of( "displayname", "GPT", "key", "GPT", "apikey", "k", "gptmodel", "gpt-4o", "maxContentSize", "0" ),
                                                       Map.of( "displayname", "Gemini", "key", "Gemini", "apikey", "k", "gptmodel", "gemini-2.5-flash", "geminiURL",
                                                               base + "/v1beta/models/", "maxContentSize", "0" ) );
        host = Launcher.start( Map.of( "host.property.ai.openai.url", base, "host.property.ai.gemini.url", base, "host.property.typesafe.baseurl", base,
                                       "host.property.typesafe.apikey", "key", "ai.providers", new Json().toJson( providers ) ) );
        // Changes made through put on this object reach the running bot and jobs immediately,
        // which the tests rely on.
        CONFIG = ConfigurationManager.getInstance().getCurrent();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        services.stop();
    }

    /** A tool of a tool plug-in: the weather of a city. */
    static final AITool WEATHER = tool( "weather", () -> "sunny" );

    /**
     * The name doubles as the description. The tool declares no parameters and ignores any it is
     * given, and each call returns the supplier's value.
     */
    static AITool tool( String name, java.util.function.Supplier<Object> call ) {
        return new AITool() {

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getDescription() {
                return name;
            }

            @Override
            public List<ParameterDescription> getRequiredParameters() {
                return List.of();
            }

            @Override
            public List<ParameterDescription> getOptionalParameters() {
                return List.of();
            }

            @Override
            public Object call( Map<String, Object> parameters ) {
                return call.get();
            }
        };
    }

    /** @return the text of the first answer to the message once it is the expected one (or the last seen after 5 s) */
    static String answer( GUID channel, GUID message, String expected ) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (5 s), and stops as soon as the first reply equals
        // the expected text. The last text seen is returned, or null if there is none, so a failed
        // assertEquals shows what actually arrived.
        String text = null;
        for( int i = 0; i < 100 && !expected.equals( text ); i++ ) {
            Thread.sleep( 50 );
            text = CoWorkManager.getInstance().getMessages( channel ).stream().filter( m -> message.equals( m.getParentId() ) ).map( CoWorkMessage::getText ).findFirst()
                                .orElse( null );
        }
        return text;
    }

    static CoWorkMessage post( GUID channel, GUID parent, String text, GUID... attachments ) {
        // Every message is posted by the host admin, and the attachments are copied into a mutable
        // ArrayList.
        return CoWorkManager.getInstance().addMessage( host.admin().getID(), channel, null, parent, text, new ArrayList<>( List.of( attachments ) ) );
    }

    /** Commands, slash commands, continuation, tool events, attachments, the bot off. */
    @Test
    void chatBot() throws Exception {
        CoWorkManager chat = CoWorkManager.getInstance();
        GUID channel = chat.createChannel( "ai" );
        // A thread-safe list is used because the listener adds to it from whatever thread adds a
        // message, while the test reads it.
        List<String> added = new CopyOnWriteArrayList<>();
        // Only added messages are recorded. The bot adds one "thinking" reply and then changes it
        // into the answer, so the list ends up with just the question and "thinking".
        ServerPluginManager.getInstance().register( CoWorkMessageListener.class, new CoWorkMessageListener() {
            public void beforeMessageAdded( GUID c, CoWorkMessage m ) {}
            public void messageAdded( GUID c, CoWorkMessage m ) { added.add( m.getText() ); }
            public void beforeMessageChanged( GUID c, CoWorkMessage o, CoWorkMessage m ) {}
            public void messageChanged( GUID c, CoWorkMessage o, CoWorkMessage m ) {}
            public void messageDeleted( GUID c, CoWorkMessage m ) {}
        } );
        CoWorkMessage question = post( channel, null, "/ai What is the capital of France?" );
        assertEquals( "echo: What is the capital of France?", answer( channel, question.getId(), "echo: What is the capital of France?" ) );
        assertEquals( List.of( "/ai What is the capital of France?", "thinking" ), added );

        // a reply to the answer continues the conversation
        CoWorkMessage reply = post( channel, chat.getMessages( channel ).get( 1 ).getId(), "And of Spain?" );
        assertEquals( "echo: And of Spain?", answer( channel, reply.getId(), "echo: And of Spain?" ) );
        // a reply in a thread whose command names no such provider: the notice, no "thinking" left unanswered
        GUID unknown = post( channel, null, "/aispecific nope hi" ).getId();
        // The notice is the bot's reply to the command that named the unknown provider "nope".
        GUID notice = chat.getMessages( channel ).stream().filter( m -> unknown.equals( m.getParentId() ) ).findFirst().orElseThrow().getId();
        GUID more = post( channel, notice, "and now?" ).getId();
        // After half a second the follow-up still has no reply, not even a "thinking" one.
        Thread.sleep( 500 );
        assertTrue( chat.getMessages( channel ).stream().noneMatch( m -> more.equals( m.getParentId() ) ) );
        // a reply in a thread that names a provider whose display name has a space, typed with a hyphen as the command list shows it
        String providers = CONFIG.get( "ai.providers" );
        // The display name "Open GPT" is typed as "open-gpt": lower case, with a hyphen for the
        // space.
        CONFIG.put( "ai.providers", providers.replace( "\"displayname\":\"GPT\"", "\"displayname\":\"Open GPT\"" ) );
        try {
            GUID named = post( channel, null, "/aispecific open-gpt hi" ).getId();
            assertEquals( "echo: hi", answer( channel, named, "echo: hi" ) );
            GUID hi = chat.getMessages( channel ).stream().filter( m -> named.equals( m.getParentId() ) ).findFirst().orElseThrow().getId();
            assertEquals( "echo: and you?", answer( channel, post( channel, hi, "and you?" ).getId(), "echo: and you?" ) );
        } finally {
            // The original provider list is put back even if an assertion failed.
            CONFIG.put( "ai.providers", providers );
        }

        // a slash command with its provider; the attachment goes through the upload of Gemini, GPT has none
        CONFIG.put( "cowork.ai.slashcommands", slash( "/summary", "Gemini", "Be brief" ) );
        // The attachment is stored in the chat first; its GUID is then passed with each message.
        GUID file = chat.addAttachment( "report.txt", "Revenue rose.".getBytes() );
        String expected = "echo: the file [report.txt: Revenue rose.]";
        // Gemini uploads the file, so its content appears in the answer. /ai goes to GPT, which
        // has no upload, so the answer shows only the text.
        assertEquals( expected, answer( channel, post( channel, null, "/summary the file", file ).getId(), expected ) );
        assertEquals( "echo: the file", answer( channel, post( channel, null, "/ai the file", file ).getId(), "echo: the file" ) );
        // Syntaxes drop the leading slash and list the provider names in lower case, joined by
        // "|", in configured order; the slash command follows the built-in ones.
        assertEquals( List.of( "ai <text>", "aispecific <gpt|gemini> <text>", "summary <text>" ),
                      new CoWorkBotCommandHandler( new AIConnectionStoreImpl() ).getCommands( channel ).stream().map( CommandDescription::getSyntax ).toList() );

        // a tool's events show in the answer while it runs
        List<String> seen = new ArrayList<>();
        // Sends a delta through the current event scope, then waits up to 100 × 50 ms until a chat
        // message reads exactly "step 1". That proves the delta was shown while the tool was still
        // running, after which the tool reports done.
        AITool progress = tool( "progress", () -> {
            AIToolEventScope.current().get().onEvent( new AIToolEvent( "progress", AIToolEvent.Kind.tool_delta, Map.of( "text", "step 1" ) ) );
            for( int i = 0; i < 100 && seen.isEmpty(); i++ ) {
                sleep();
                chat.getMessages( channel ).stream().map( CoWorkMessage::getText ).filter( "step 1"::equals ).forEach( seen::add );
            }
            AIToolEventScope.current().get().onEvent( new AIToolEvent( "progress", AIToolEvent.Kind.tool_done, Map.of( "last_message", "done" ) ) );
            return "ok";
        } );
        DynamicExtensionManager.getInstance().register( AITool.class, progress );
        try {
            // The final text joins the streamed delta and the done message with a blank line.
            assertEquals( "step 1\n\ndone", answer( channel, post( channel, null, "/ai show progress" ).getId(), "step 1\n\ndone" ) );
            // Exactly one message read "step 1" while the tool ran.
            assertEquals( List.of( "step 1" ), seen );
        } finally {
            DynamicExtensionManager.getInstance().unregister( AITool.class, progress );
        }

        // the bot off: no answer and no commands
        CONFIG.put( "cowork.ai.bot.active", "false" );
        try {
            GUID hello = post( channel, null, "/ai hello" ).getId();
            Thread.sleep( 500 );
            assertTrue( chat.getMessages( channel ).stream().noneMatch( m -> hello.equals( m.getParentId() ) ) );
            assertEquals( List.of(), new CoWorkBotCommandHandler( null ).getCommands( channel ) );
        } finally {
            CONFIG.put( "cowork.ai.bot.active", "true" );
        }
    }

    /** A flush of streamed tool output or of a streamed answer that is slow to write never lands after the final text. */
    @Test
    void toolOutputFlush() throws Exception {
        CoWorkManager chat = CoWorkManager.getInstance();
        GUID channel = chat.createChannel( "flush" );
        GUID message = post( channel, null, "streaming" ).getId();
        // Every change in this channel waits 50 ms unless the new text ends with "done", so a late
        // flush of earlier text would overwrite the final text if it could land after it.
        ServerPluginManager.getInstance().register( CoWorkMessageListener.class, new CoWorkMessageListener() {
            public void beforeMessageAdded( GUID c, CoWorkMessage m ) {}
            public void messageAdded( GUID c, CoWorkMessage m ) {}
            public void beforeMessageChanged( GUID c, CoWorkMessage o, CoWorkMessage m ) { if( channel.equals( c ) && !m.getText().endsWith( "done" ) ) sleep(); }
            public void messageChanged( GUID c, CoWorkMessage o, CoWorkMessage m ) {}
            public void messageDeleted( GUID c, CoWorkMessage m ) {}
        } );
        CoWorkToolEventSink sink = new CoWorkToolEventSink( chat, channel, message, new AtomicReference<>( message ), null, null, true );
        sink.onEvent( new AIToolEvent( "run", AIToolEvent.Kind.tool_delta, Map.of( "text", "step 1" ) ) );
        sink.onEvent( new AIToolEvent( "run", AIToolEvent.Kind.tool_done, Map.of( "last_message", "done" ) ) );
        Thread.sleep( 300 );
        // After waiting 300 ms for any late flush, the message still shows the delta and the done
        // message joined by a blank line.
        assertEquals( "step 1\n\ndone", chat.getMessage( channel, message ).getText() );

        // nor a flush of the chat bot's streamed answer after its final text
        GUID reply = post( channel, message, "thinking" ).getId();
        AIRequest request = CoWorkBotRequests.createChatRequest( "x", new ArrayList<>(), channel, message, reply );
        // A streamed chunk is followed at once by the final response; the slow listener delays the
        // chunk's write.
        request.getStreamHandler().accept( new StreamChunk( "step 2", GUID.generateNew() ) );
        request.getResponseHandler().handle( new AIResponse( "done", null, new ArrayList<>() ) );
        Thread.sleep( 300 );
        // The reply ends as the final text alone; the streamed chunk "step 2" did not land after
        // it.
        assertEquals( "done", chat.getMessage( channel, reply ).getText() );
    }

    /**
     * Runs a task named "ai" with a single job and returns the execution with its results and
     * errors.
     */
    static TaskPlanner.Execution run( String job, Map<String, String> properties ) {
        TaskDefinition task = new TaskDefinition( "ai" );
        task.addJob( new JobDefinition( job, properties ) );
        return TaskPlanner.getInstance().run( task );
    }

    /** AIJob answers into aiquery.response; a tool selected on its form is called by the model. */
    @Test
    void aiJob() {
        DynamicExtensionManager.getInstance().register( AITool.class, WEATHER );
        try {
            JobFactory<?> factory = ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class, "AIJob", false );
            // The job form has a boolean field per tool labelled with the tool's name. Its key set
            // to "true" selects WEATHER for the run.
            String key = factory.getInformation( null ).getFields().stream().filter( field -> field instanceof BooleanField && field.getLabel().equals( "weather" ) )
                                .findFirst().get().getKey();
            TaskPlanner.Execution execution = run( "AIJob", Map.of( "PROPERTY_REQUEST", "weather in Paris", key, "true" ) );
            assertEquals( List.of(), execution.errors() );
            // With the tool selected, the answer is the tool's result; the second run, without
            // that key, gets the plain echo.
            assertEquals( "tool result: \"sunny\"", execution.results().get( 0 ).getMetaData().get( "aiquery.response" ) );
            assertEquals( "echo: weather in Paris", run( "AIJob", Map.of( "PROPERTY_REQUEST", "weather in Paris" ) ).results().get( 0 ).getMetaData().get( "aiquery.response" ) );
        } finally {
            DynamicExtensionManager.getInstance().unregister( AITool.class, WEATHER );
        }
    }

    /** JevJob returns a number, a choice and a score from the TypeSafe stand-in. */
    @Test
    void jevJob() {
        // The number 1250.50 in the prompt comes back as "1250.5".
        assertEquals( "1250.5", jev( Map.of( "PROMPT", "The total is 1250.50 EUR", "TYPE", "noul" ) ).get( "jevquery.response" ) );
        // Criteria are [key, description] pairs; the response is the chosen key, together with its
        // confidence.
        Map<String, ?> choice = jev( Map.of( "PROMPT", "Please cancel my order", "TYPE", "choice", "CRITERIA", "[['keep','Keep it'],['cancel','Cancel it']]" ) );
        assertEquals( Map.of( "jevquery.response", "cancel", "jevquery.confidence", "0.9" ), choice );
        // The three score levels are given as single-element rows; "It was good" scores "1.0".
        assertEquals( "1.0", jev( Map.of( "PROMPT", "It was good", "TYPE", "score", "SCORE_LEVELS", "[['bad'],['good'],['excellent']]" ) ).get( "jevquery.response" ) );
    }

    static Map<String, ?> jev( Map<String, String> properties ) {
        TaskPlanner.Execution execution = run( "JevJob", properties );
        assertEquals( List.of(), execution.errors() );
        return execution.results().get( 0 ).getMetaData();
    }

    /** An activated AI trigger offers its tool; the model's call runs the task with its parameters. */
    @Test
    void aiTrigger() throws Exception {
        TaskDefinition task = new TaskDefinition( "notify" );
        // The trigger offers a tool named notify_team with one parameter, city. The job's {city}
        // placeholder receives the value of that parameter.
        task.addTrigger( new TriggerDefinition( "trigger.ai", Map.of( "name", "notify_team", "description", "Tells the team", "parameters", "[['city','The city']]" ) ) );
        task.addJob( new JobDefinition( "AIJob", Map.of( "PROPERTY_REQUEST", "Write a note about {city}" ) ) );
        // Adding the task activates its trigger, which is what makes notify_team available to the
        // bot.
        GUID id = TaskPlanner.getInstance().addTask( task );
        GUID channel = CoWorkManager.getInstance().createChannel( "trigger" );
        String expected = "tool result: \"Task triggered successfully.\"";
        // The chat message names the tool and its parameter. The bot's answer is the tool's
        // confirmation, and the task's last run shows that Paris was filled into the job's
        // request.
        assertEquals( expected, answer( channel, post( channel, null, "/ai please notify_team city=Paris" ).getId(), expected ) );
        assertEquals( "echo: Write a note about Paris", TaskPlanner.getInstance().getLastRun( id ).results().get( 0 ).getMetaData().get( "aiquery.response" ) );
    }

    /** The action result.aicategorize sets the ticket field from the answer. */
    @Test
    void categorizeAction() {
        int ticket = TicketManager.createTicket( null, "The network is down." );
        TaskDefinition task = new TaskDefinition( "categorize" );
        // The prompt's last line, "Network", is the answer that categorizing reads; the ticket's
        // category becomes id 2.
        task.addResultAction( new ResultActionDefinition( "result.aicategorize", Map.of( "Ticket ID", String.valueOf( ticket ), "fieldToChange", "FilterTypeCategory",
                                                                                      "PROPERTY_TEXT_TO_CATEGORIZE_BY", "The network is down.\nNetwork",
                                                                                      "PROPERTY_TIPS_TO_CATEGORIZE_BY", "" ) ) );
        assertEquals( List.of(), TaskPlanner.getInstance().run( task ).errors() );
        assertEquals( 2, TicketManager.getReaderForSystem().getTicket( ticket ).getValue( Tickets.FIELD_CATEGORY_ID ) );
    }

    /** The three templates are offered where isAvailable allows; each runs its AIJob, the host's actions are not rebuilt. */
    @Test
    void taskTemplates() {
        // Only templates whose first job is AIJob are kept, in the order the plug-in manager
        // returns them.
        List<TaskTemplateDefinition> templates = ServerPluginManager.getInstance().get( TaskTemplateDefinition.class ).stream()
                                                                    .filter( template -> "AIJob".equals( template.getTaskDefinition().getJobs().get( 0 ).getExtensionName() ) ).toList();
        assertEquals( List.of( "_gptdailymessagetemplate", "_gptcategorizingtemplate", "_gpttranslatingtemplate" ), templates.stream().map( TaskTemplateDefinition::getId ).toList() );
        for( TaskTemplateDefinition template : templates ) {
            TaskPlanner.Execution execution = TaskPlanner.getInstance().run( template.getTaskDefinition() );
            assertNotNull( execution.results().get( 0 ).getMetaData().get( "aiquery.response" ) );
            // Each template's AIJob produces an answer, but its first result action is reported as
            // not available in this host rather than being rebuilt.
            assertEquals( List.of( template.getTaskDefinition().getResultActions().get( 0 ).getExtensionName() + ": not available" ), execution.errors() );
        }
        // The ids follow the order daily message, categorizing, translating: "*" allows all three,
        // "cowork" only the daily message, "helpdesk" alone none, and helpdesk with configuration
        // the other two.
        assertEquals( List.of( true, true, true ), available( templates, "*" ) );
        assertEquals( List.of( true, false, false ), available( templates, "cowork" ) );
        assertEquals( List.of( false, false, false ), available( templates, "helpdesk" ) );
        assertEquals( List.of( false, true, true ), available( templates, "helpdesk", "configuration" ) );
    }

    static List<Boolean> available( List<TaskTemplateDefinition> templates, String... permissions ) {
        // Each check runs as a new account that holds exactly the given permissions. The current
        // account is reset to null afterwards so later code does not run as it.
        UserManager.getInstance().setCurrentUserAccount( new UserAccount( GUID.generateNew(), "user", Set.of( permissions ) ) );
        try {
            return templates.stream().map( TaskTemplateDefinition::isAvailable ).toList();
        } finally {
            UserManager.getInstance().setCurrentUserAccount( null );
        }
    }

    @Test
    void commandParsing() {
        // " ai " gives an empty provider and empty text, and inner spaces of the text are kept
        // ("hello  you").
        assertEquals( new BotCommand( "", "", null ), BotCommand.parse( " ai " ) );
        assertEquals( new BotCommand( "", "hello  you", null ), BotCommand.parse( "ai hello  you" ) );
        assertEquals( new BotCommand( "local", "hi there", null ), BotCommand.parse( "aispecific local hi there" ) );
        // A double space after "aispecific" is not parsed, nor is "aihello", where the name does
        // not end at a word boundary.
        assertNull( BotCommand.parse( "aispecific  local hi" ) );
        assertNull( BotCommand.parse( "aihello" ) );
        // Two entries: " / /Claude" with provider " Claude " and a blank prompt, then "claude"
        // with GPT and "Be brief". The slashes and spaces are dropped from names, so both are
        // named claude.
        CONFIG.put( "cowork.ai.slashcommands", slash( " / /Claude", " Claude ", " ", "claude", "GPT", "Be brief" ) );
        // the first of the same name wins; names match ignoring case at a word's end; a blank system prompt is none
        assertEquals( new BotCommand( "Claude", "explain this", null ), BotCommand.parse( "CLAUDE   explain this" ) );
        assertNull( BotCommand.parse( "claudex hi" ) );
        // A slash followed by a space and a configured name still counts as a slash-command
        // message; without the slash it does not.
        assertTrue( CoWorkBotRequests.isSlashCommandMessage( "/ claude" ) );
        assertFalse( CoWorkBotRequests.isSlashCommandMessage( "claude hi" ) );
    }

    /** @return the slash commands setting: name, provider and system prompt of each */
    static String slash( String... values ) {
        List<Map<String, String>> commands = new ArrayList<>();
        // The values are read in groups of three: name, provider and system prompt; a trailing
        // group of fewer than three would overrun the array.
        for( int i = 0; i < values.length; i += 3 ) {
            commands.add( Map.of( "slashcommand.commandName", values[i], "slashcommand.aiProvider", values[i + 1], "slashcommand.systemPrompt", values[i + 2] ) );
        }
        return new Json().toJson( commands );
    }

    @Test
    void historyBuilding() {
        // With the bot off, the posts get no real replies, so the chain of command, answer,
        // message, answer, message is built entirely by hand.
        CONFIG.put( "cowork.ai.bot.active", "false" );
        try {
            GUID channel = CoWorkManager.getInstance().createChannel( "history" );
            CoWorkMessage c = post( channel, null, "/ai first" );
            CoWorkMessage b = post( channel, c.getId(), "one" );
            CoWorkMessage m = post( channel, b.getId(), "second" );
            CoWorkMessage b2 = post( channel, m.getId(), "two" );
            CoWorkMessage m2 = post( channel, b2.getId(), "third" );
            // The history of m2 runs from the command to the last answer, excludes m2 itself, and
            // alternates between user and assistant.
            assertEquals( List.of( "user:/ai first", "assistant:one", "user:second", "assistant:two" ), steps( CoWorkBotRequests.buildConversationHistory( channel, m2 ) ) );
            // a bot answer's position, a chain not rooted in a command and a message without parent have no history
            assertEquals( List.of(), steps( CoWorkBotRequests.buildConversationHistory( channel, b2 ) ) );
            CoWorkMessage plain = post( channel, null, "hello" );
            // The chain starts at "hello", which is not a command, so it gets no history.
            assertEquals( List.of(), steps( CoWorkBotRequests.buildConversationHistory( channel, post( channel, post( channel, plain.getId(), "hi" ).getId(), "x" ) ) ) );
            assertEquals( List.of(), steps( CoWorkBotRequests.buildConversationHistory( channel, c ) ) );
        } finally {
            CONFIG.put( "cowork.ai.bot.active", "true" );
        }
    }

    /**
     * Renders each step as "type:text" so histories compare as plain string lists.
     */
    static List<String> steps( List<ConversationStep> history ) {
        return history.stream().map( step -> step.getStepType() + ":" + step.getText() ).toList();
    }

    @Test
    void toolSelection() {
        AITool other = tool( "other", () -> "" );
        DynamicExtensionManager.getInstance().register( AITool.class, WEATHER );
        DynamicExtensionManager.getInstance().register( AITool.class, other );
        try {
            // Per-job selection uses the setting keys: WEATHER is on and the other tool is off.
            Map<String, String> job = Map.of( TaskPlannerToolUtils.getToolSettingKey( WEATHER ), "true", TaskPlannerToolUtils.getToolSettingKey( other ), "false" );
            assertEquals( List.of( WEATHER ), TaskPlannerToolUtils.getEnabledToolsForDefaultLocale( job ) );
            // a tool switched off for the task planner is not offered to a job that selected it
            CONFIG.put( "ai.tools.taskplanner", new Json().toJson( Map.of( TaskPlannerToolUtils.getToolKey( WEATHER ), false ) ) );
            assertEquals( List.of(), TaskPlannerToolUtils.getEnabledToolsForDefaultLocale( job ) );
            // the chat bot offers every tool not switched off for it
            CONFIG.put( "ai.tools.coworkbot", new Json().toJson( Map.of( TaskPlannerToolUtils.getToolKey( other ), false ) ) );
            // Fresh GUIDs are enough to build the request, whose tool list reflects the
            // ai.tools.coworkbot setting.
            List<AITool> bot = CoWorkBotRequests.createChatRequest( "x", new ArrayList<>(), GUID.generateNew(), GUID.generateNew(), GUID.generateNew() ).getToolsToUse();
            assertTrue( bot.contains( WEATHER ) && !bot.contains( other ), bot.toString() );
        } finally {
            // Putting null clears both settings for later tests.
            CONFIG.put( "ai.tools.taskplanner", null );
            CONFIG.put( "ai.tools.coworkbot", null );
            DynamicExtensionManager.getInstance().unregister( AITool.class, WEATHER );
            DynamicExtensionManager.getInstance().unregister( AITool.class, other );
        }
    }

    @Test
    @SuppressWarnings( "unchecked" )
    void parameterColumns() throws Exception {
        TriggerFactory<?> factory = ServerPluginManager.getInstance().getSingleInstanceByName( TriggerFactory.class, "trigger.ai", false );
        TriggerDefinition definition = new TriggerDefinition( "trigger.ai", Map.of( "name", "columns", "description", "d", "parameters",
                                                                                    "[['city','The city'],[' ','lost'],[' note ',''],['date']]" ) );
        assertEquals( List.of( "city", "note", "date" ), factory.getInformation( definition, null ).getProvidedValues() );
        List<String> offered = new ArrayList<>();
        // Activating the trigger registers its tool, "columns", among the dynamic extensions; the
        // callback for values is ignored.
        factory.createTrigger( definition, null ).activate( GUID.generateNew(), values -> {} );
        for( AITool tool : DynamicExtensionManager.getInstance().get( AITool.class ) ) {
            if( tool.getName().equals( "columns" ) ) {
                tool.getOptionalParameters().forEach( parameter -> offered.add( parameter.name() + "=" + parameter.description() ) );
            }
        }
        // The tool's optional parameters match the provided values, each with its description or
        // "" where none was given.
        assertEquals( List.of( "city=The city", "note=", "date=" ), offered );
        // Two rows with the same name make createTrigger throw.
        assertThrows( Exception.class, () -> factory.createTrigger( new TriggerDefinition( "trigger.ai", Map.of( "name", "n", "description", "d", "parameters",
                                                                                                                   "[['a','x'],['a','y']]" ) ), null ) );
        // names are compared as they are read: trimmed
        assertThrows( Exception.class, () -> factory.createTrigger( new TriggerDefinition( "trigger.ai", Map.of( "name", "n", "description", "d", "parameters",
                                                                                                                   "[['a','x'],[' a ','y']]" ) ), null ) );
    }

    @Test
    void categoryMatching() throws Exception {
        int ticket = TicketManager.createTicket( null, "x" );
        // The label "<Printer>" is in angle brackets; "Other" is a plain label.
        ArrayList<DataEntry> entries = new ArrayList<>( List.of( new DataEntry( "1", "<Printer>", null, 0 ), new DataEntry( "3", "Other", null, 0 ) ) );
        // the answer is the prompt's last line: a label in angle brackets matches its inner text exactly, any other label ignoring case
        for( String answer : List.of( "Printer", "OTHER" ) ) {
            new CategorizeAction( List.of( ticket ), "FilterTypeCategory", "x\n" + answer, "", entries, new ArrayList<>( List.of( "", "" ) ), null, null,
                                  new AIConnectionStoreImpl() ).execute( List.of() );
            // "Printer" matches the inner text of "<Printer>" and gives id 1; "OTHER" matches
            // "Other" ignoring case and gives id 3.
            assertEquals( answer.equals( "Printer" ) ? 1 : 3, TicketManager.getReaderForSystem().getTicket( ticket ).getValue( Tickets.FIELD_CATEGORY_ID ) );
        }
        // "printer" differs in case from the inner text of "<Printer>", so nothing matches and the
        // error names the answer.
        Exception unmatched = assertThrows( Exception.class, () -> new CategorizeAction( List.of( ticket ), "FilterTypeCategory", "x\nprinter", "", entries,
                                                                                         new ArrayList<>( List.of( "", "" ) ), null, null, new AIConnectionStoreImpl() ).execute( List.of() ) );
        assertTrue( unmatched.getMessage().contains( "printer" ), unmatched.getMessage() );
        // a dispatched ticket is not escalated to a resource group that is not found
        TicketManager.getManipulator().escalateTicket( ticket, HDUsersAndGroups.getResourceGroupUUID( 1 ), ReaStepTextVO.empty(), false );
        ArrayList<DataEntry> resources = new ArrayList<>( List.of( new DataEntry( "7", "Third Level", null, 0 ) ) );
        Exception notFound = assertThrows( Exception.class, () -> new CategorizeAction( List.of( ticket ), "FilterTypeResource", "x\nThird Level", "", resources,
                                                                                        new ArrayList<>( List.of( "" ) ), null, null, new AIConnectionStoreImpl() ).execute( List.of() ) );
        assertTrue( notFound.getMessage().contains( "SetTicketFieldAction.ResourceNotFound" ), notFound.getMessage() );
        // The failed action left the ticket in resource group 1.
        assertEquals( HDUsersAndGroups.getResourceGroupUUID( 1 ), TicketManager.getReaderForSystem().getTicket( ticket ).getValue( Tickets.FIELD_RESOURCE_GUID ) );
    }

    static void sleep() {
        // Waits 50 ms and turns an InterruptedException into an unchecked one, so that lambdas and
        // listener methods can call it without declaring a checked exception.
        try {
            Thread.sleep( 50 );
        } catch( InterruptedException e ) {
            throw new IllegalStateException( e );
        }
    }
}
