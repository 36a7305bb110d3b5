/*
 * Drives the chat plug-in end to end inside a host started by Launcher. Its completions URL points
 * at a local HTTP service from OutsideServices, which answers with the prompt prefixed by "echo:".
 * All tests share the one host and configuration, set up once in start and shut down in stop.
 * Tests that change a setting reset it in a finally block so that later tests keep the usual key
 * and an inactive spam filter. Chat commands, conversation history, a report formula, task planner
 * jobs and actions, the spam filter on e-mail tickets, the settings page with its event log, task
 * templates and text sanitizing are checked through the host's public managers.
 */
package com.inet.plugin.chatgpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.config.ConfigurationManager;
import com.inet.cowork.api.ChatAnswers;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.logging.EventLog;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.chatgpt.communicator.TextSanitizer;
import com.inet.plugin.chatgpt.coworkbot.ConversationHistory;
import com.inet.report.formula.FormulaEvaluator;
import com.inet.stub.HostServlet;
import com.inet.stub.Launcher;
import com.inet.stub.services.OutsideServices;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;

/** Jobs of the chat completion plug-in, started as the launcher starts it, against the chat completions stand-in. */
public class ChatGPTTest {

    /**
     * Local HTTP service answering chat completion requests, shared by every test.
     */
    private static Server services;

    /**
     * Running host; its admin user writes the chat messages.
     */
    private static Launcher.Host host;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which OutsideServices.port reads back for the
        // URL.
        services = OutsideServices.start( 0 );
        // Set before Launcher.start, so the URL is already in place when the plug-in starts.
        System.setProperty( "chatgpt.openai.url", "http://127.0.0.1:" + OutsideServices.port( services ) + "/v1/chat/completions" );
        host = Launcher.start( Map.of() );
        // saved after the start, as on the settings page: the AI plug-in's migrator moves a key found at the start
        ConfigurationManager.getInstance().getCurrent().put( "chatgpt.openaikey", "key" );
    }

    @AfterAll
    static void stop() throws Exception {
        // The host is closed before the HTTP service it talks to.
        host.close();
        services.stop();
    }

    @Test
    void chatCommandAndConversation() throws Exception {
        CoWorkManager chat = CoWorkManager.getInstance();
        GUID channel = chat.createChannel( "gpt" );
        // A "/gpt" command posted by the admin; ChatAnswers.answer returns the bot's answer to
        // that message.
        CoWorkMessage question = chat.addMessage( host.admin().getID(), channel, null, null, "/gpt What is the capital of France?", null );
        CoWorkMessage answer = ChatAnswers.answer( channel, question.getId() );
        // The answer echoes everything after "/gpt", including its leading space, which gives two
        // spaces after "echo:".
        assertEquals( "echo:  What is the capital of France?", answer.getText() );

        // a reply to the answer continues the conversation; the bot's own answer is not answered again
        CoWorkMessage reply = chat.addMessage( host.admin().getID(), channel, null, answer.getId(), "And of Germany?", null );
        // A reply in the chain needs no "/gpt" prefix and is echoed as is, with one space.
        assertEquals( "echo: And of Germany?", ChatAnswers.answer( channel, reply.getId() ).getText() );
        // The pause gives any further answer time to appear. Four messages are two questions and
        // two answers, so the bot's own answer was not answered.
        Thread.sleep( 300 );
        assertEquals( 4, chat.getMessages( channel ).size() );

        // With an empty key, chat returns "apikeymissing" instead of an answer; the finally block
        // puts the key back for the other tests.
        ConfigurationManager.getInstance().getCurrent().put( "chatgpt.openaikey", "" );
        try {
            assertEquals( "apikeymissing", ChatAnswers.chat( host.admin().getID(), "/gpt hello" ) );
        } finally {
            ConfigurationManager.getInstance().getCurrent().put( "chatgpt.openaikey", "key" );
        }
    }

    @Test
    void historyOfAConversation() throws Exception {
        CoWorkManager chat = CoWorkManager.getInstance();
        GUID channel = chat.createChannel( "history" );
        GUID user = host.admin().getID();
        CoWorkMessage a = chat.addMessage( user, channel, null, null, "/gpt first", null );
        // Each answer replies to its question, and each question replies to the previous answer,
        // building one reply chain.
        CoWorkMessage b = ChatAnswers.answer( channel, a.getId() );
        CoWorkMessage c = chat.addMessage( user, channel, null, b.getId(), "second", null );
        CoWorkMessage d = ChatAnswers.answer( channel, c.getId() );
        CoWorkMessage e = chat.addMessage( user, channel, null, d.getId(), "third", null );
        // The history of e is the list of earlier question and answer pairs of its chain, each
        // pair being the user text and the bot answer; e itself is not included.
        assertEquals( List.of( List.of( "/gpt first", "echo:  first" ), List.of( "second", "echo: second" ) ),
                      ConversationHistory.buildHistory( channel, e ) );
        // odd positions (a bot answer) and chains whose root is no "/gpt " command have no history
        assertEquals( List.of(), ConversationHistory.buildHistory( channel, d ) );
        CoWorkMessage plain = chat.addMessage( user, channel, null, null, "hello", null );
        // A message with no author replies to a plain message, so the chain's root is not a "/gpt"
        // command.
        CoWorkMessage answer = chat.addMessage( null, channel, null, plain.getId(), "hi", null );
        assertEquals( List.of(), ConversationHistory.buildHistory( channel,
                      chat.addMessage( user, channel, null, answer.getId(), "x", null ) ) );
    }

    @Test
    void reportFunction() {
        // The report formula function "gpt" sends its argument as the prompt and returns the
        // answer text.
        assertEquals( "echo: Sales of 2025", FormulaEvaluator.call( "gpt", "Sales of 2025" ) );
    }

    /**
     * Builds a task named "gpt" with an optional job and an optional result action, where a null
     * name leaves that part out, and runs it through the task planner. Callers read the results
     * and errors from the returned execution.
     */
    static TaskPlanner.Execution run( String job, Map<String, String> jobProperties, String action, Map<String, String> actionProperties ) {
        TaskDefinition task = new TaskDefinition( "gpt" );
        if( job != null ) {
            task.addJob( new JobDefinition( job, jobProperties ) );
        }
        if( action != null ) {
            task.addResultAction( new ResultActionDefinition( action, actionProperties ) );
        }
        return TaskPlanner.getInstance().run( task );
    }

    @Test
    void gptJob() {
        // PROPERTY_REQUEST is the prompt; the answer lands in the first result's metadata under
        // "gptjob.response".
        TaskPlanner.Execution execution = run( "GPTJob", Map.of( "PROPERTY_REQUEST", "Write a greeting" ), null, null );
        assertEquals( List.of(), execution.errors() );
        assertEquals( "echo: Write a greeting", execution.results().get( 0 ).getMetaData().get( "gptjob.response" ) );
        // a job saved without a request, as the form without an API key saves it, has a summary
        assertNotNull( ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class, "GPTJob", false ).getSummary( new JobDefinition( "GPTJob", Map.of() ) ) );
    }

    /**
     * Runs only the categorize result action, with no job, on the given ticket and field. The
     * empty tips leave the text alone in deciding the answer.
     */
    static TaskPlanner.Execution categorize( int ticket, String field, String text ) {
        return run( null, null, "result.gptcategorize",
                    Map.of( "Ticket ID", String.valueOf( ticket ), "fieldToChange", field, "PROPERTY_TEXT_TO_CATEGORIZE_BY", text, "PROPERTY_TIPS_TO_CATEGORIZE_BY", "" ) );
    }

    @Test
    void categorizeAction() {
        // the stand-in answers a prompt that asks for ONLY a name with the text's last line
        int ticket = TicketManager.createTicket( null, "The printer jams." );
        // The answer is the text's last line, "printer"; it matches a category, and the ticket's
        // category id becomes 1.
        assertEquals( List.of(), categorize( ticket, "FilterTypeCategory", "The printer jams.\nprinter" ).errors() );
        assertEquals( 1, TicketManager.getReaderForSystem().getTicket( ticket ).getValue( Tickets.FIELD_CATEGORY_ID ) );
        // An answer that matches no category is reported as an error naming the answer.
        assertEquals( List.of( "result.gptcategorize: CategorizeAction.UnexpectedResponse: Toaster" ), categorize( ticket, "FilterTypeCategory", "x\nToaster" ).errors() );

        // an undispatched ticket gets the resource, a dispatched one is escalated to the new resource
        assertEquals( List.of(), categorize( ticket, "FilterTypeResource", "x\nSecond Level" ).errors() );
        // The first run sets the resource of the still undispatched ticket to group 2.
        assertEquals( HDUsersAndGroups.getResourceGroupUUID( 2 ), TicketManager.getReaderForSystem().getTicket( ticket ).getValue( Tickets.FIELD_RESOURCE_GUID ) );
        assertEquals( List.of(), categorize( ticket, "FilterTypeResource", "x\nFirst Level" ).errors() );
        // The ticket is now dispatched, and a second run moves it to resource group 1.
        assertEquals( HDUsersAndGroups.getResourceGroupUUID( 1 ), TicketManager.getReaderForSystem().getTicket( ticket ).getValue( Tickets.FIELD_RESOURCE_GUID ) );
    }

    /** Creates a ticket from an e-mail whose body is the text and waits until the spam filter logged its query. */
    static int mail( String body ) throws InterruptedException {
        // Counts the log entries first, so the loop can wait for the filter's query; the check
        // runs in the background after the ticket is created.
        int queries = EventLog.register( "eventlog.gpt" ).getEntries().size();
        // The sender address marks the ticket as coming from an e-mail, and the body is wrapped in
        // HTML.
        int ticket = TicketManager.createTicket( "sender@example.com", "<html><body>" + body + "</body></html>" );
        while( EventLog.register( "eventlog.gpt" ).getEntries().size() == queries ) {
            Thread.sleep( 20 );
        }
        // Extra time for the filter to apply its action after it has logged the query.
        Thread.sleep( 200 );
        return ticket;
    }

    @Test
    void spamFilter() throws Exception {
        // Activates the filter with the priority action and priority id 3.
        ConfigurationManager.getInstance().getCurrent().putAll( Map.of( "chatgpt.spamfilterprompt.active", "true", "chatgpt.spamfilterprompt.action",
                                                                        "chatgpt.spamfilterprompt.priority", "chatgpt.spamfilterprompt.priority.id", "3" ) );
        try {
            // the stand-in answers with the mail's last line: the spam probability
            assertEquals( 3, TicketManager.getReaderForSystem().getTicket( mail( "60%" ) ).getValue( Tickets.FIELD_PRIORITY_ID ) );
            assertEquals( Map.of(), TicketManager.getReaderForSystem().getTicket( mail( "59" ) ).getValues() );
            assertEquals( Map.of(), TicketManager.getReaderForSystem().getTicket( mail( "no number" ) ).getValues() );

            // Switches the action to forwarding the ticket to resource group 2.
            ConfigurationManager.getInstance().getCurrent().putAll( Map.of( "chatgpt.spamfilterprompt.action", "chatgpt.spamfilterprompt.resource",
                                                                            "chatgpt.spamfilterprompt.resource.id", "2" ) );
            TicketVO forwarded = TicketManager.getReaderForSystem().getTicket( mail( "95" ) );
            assertEquals( HDUsersAndGroups.getResourceGroupUUID( 2 ), forwarded.getValue( Tickets.FIELD_RESOURCE_GUID ) );

            ConfigurationManager.getInstance().getCurrent().put( "chatgpt.spamfilterprompt.action", "chatgpt.spamfilterprompt.delete" );
            // With the delete action, a ticket whose answer exceeds the limit no longer exists.
            assertNull( TicketManager.getReaderForSystem().getTicket( mail( "99" ) ) );
            // a ticket that is not from an e-mail is not checked
            int ticket = TicketManager.createTicket( null, "99" );
            // Waits as long as the filter would need, then checks that the ticket still exists.
            Thread.sleep( 300 );
            assertNotNull( TicketManager.getReaderForSystem().getTicket( ticket ) );
        } finally {
            // Only the active flag is reset; the action settings stay, but an inactive filter does
            // not use them.
            ConfigurationManager.getInstance().getCurrent().put( "chatgpt.spamfilterprompt.active", "false" );
        }
    }

    @Test
    void settingsPagesAndEventLog() {
        // Snapshot of the event log, so the events caused by the save can be told apart from
        // earlier ones.
        List<List<Object>> log = EventLog.register( "eventlog.gpt" ).getEntries();
        // A resource action with resource id 7 is rejected, and the first validation message is
        // GPTSpam.needVal.
        assertEquals( "GPTSpam.needVal", HostServlet.validate( "cowork.gpt", Map.of( "chatgpt.spamfilterprompt.active", "true", "chatgpt.spamfilterprompt.action",
                                                                                      "chatgpt.spamfilterprompt.resource", "chatgpt.spamfilterprompt.resource.id", "7" ) )
                                                    .get( 0 ).getMessage() );
        try {
            HostServlet.save( Map.of( "chatgpt.openaikey", "sk-secret-1234", "chatgpt.spamfilterprompt", "We sell printers. ", "chatgpt.spamfilterprompt.active", "true" ) );
            String stored = ConfigurationManager.getInstance().getCurrent().get( "chatgpt.openaikey" );
            // The key is stored encrypted: the stored value differs from the entered one but
            // decrypts back to it.
            assertNotEquals( "sk-secret-1234", stored );
            assertEquals( "sk-secret-1234", Encryption.decrypt( stored ) );
            List<List<Object>> entries = EventLog.register( "eventlog.gpt" ).getEntries();
            // Takes the entries added since the snapshot, column 1 being the event name, and
            // leaves out "Query" entries so only settings events are compared.
            Set<Object> events = Set.copyOf( entries.subList( log.size(), entries.size() ).stream().map( entry -> entry.get( 1 ) ).filter( event -> !"Query".equals( event ) ).toList() );
            // Each of the three changed settings logs its own event.
            assertEquals( Set.of( "ChangedApiKey", "ChangedSpamFilter", "ActivatedSpamFilter" ), events );
        } finally {
            // Restores the usual test key and turns the spam filter off.
            ConfigurationManager.getInstance().getCurrent().putAll( Map.of( "chatgpt.openaikey", "key", "chatgpt.spamfilterprompt.active", "false" ) );
        }
    }

    @Test
    void taskTemplates() {
        // the AI plug-in registers templates of the same ids with its own job
        List<TaskTemplateDefinition> templates = ServerPluginManager.getInstance().get( TaskTemplateDefinition.class ).stream()
                                                                    .filter( template -> "GPTJob".equals( template.getTaskDefinition().getJobs().get( 0 ).getExtensionName() ) ).toList();
        // Exactly three templates run GPTJob as their first job.
        assertEquals( Set.of( "_gptcategorizingtemplate", "_gpttranslatingtemplate", "_gptdailymessagetemplate" ),
                      Set.copyOf( templates.stream().map( TaskTemplateDefinition::getId ).toList() ) );
        for( TaskTemplateDefinition template : templates ) {
            TaskPlanner.Execution execution = TaskPlanner.getInstance().run( template.getTaskDefinition() );
            // The template's job still gets an answer.
            assertNotNull( execution.results().get( 0 ).getMetaData().get( "gptjob.response" ) );
            String action = template.getTaskDefinition().getResultActions().get( 0 ).getExtensionName();
            // Its result action then fails, and the only error is that action's "not available".
            assertEquals( List.of( action + ": not available" ), execution.errors() );
        }
    }

    @Test
    void sanitizing() {
        // Placeholders replace e-mail addresses and phone numbers in two formats, while the date
        // and the amount stay unchanged.
        TextSanitizer sanitizer = new TextSanitizer();
        String text = "Mail jane.doe@example.com or call +49 30 1234567 or 0171/7654321 about invoice 2025-01-15 of 1500 EUR";
        assertEquals( "Mail <email> or call <phone> or <phone> about invoice 2025-01-15 of 1500 EUR", sanitizer.sanitize( text ) );
        // Setting "chatgpt.anonymize" to "false" makes sanitize return the text unchanged.
        ConfigurationManager.getInstance().getCurrent().put( "chatgpt.anonymize", "false" );
        try {
            assertEquals( text, sanitizer.sanitize( text ) );
        } finally {
            // Putting null removes the setting, so the default, which anonymizes as the first
            // assertion shows, applies again.
            ConfigurationManager.getInstance().getCurrent().put( "chatgpt.anonymize", null );
        }
    }
}
