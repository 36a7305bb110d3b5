/*
 * Launches the host with the old chat-completion settings beside two AI providers, "Claude" and
 * "Local". The OpenAI, Claude and old chat URL properties point at a local outside-services
 * server. Tests call host endpoints through call, which requires HTTP 200 and returns the body.
 * Effects are observed through the "eventlog.gpt" event log, filtered by the category in each
 * entry's last column. The spam-filter tests change shared settings and switch the filter off
 * again in finally blocks. mail waits for the asynchronous model answer by polling the count of
 * "Usage" entries.
 */
package com.inet.plugin.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;
import com.inet.plugin.ai.setup.AiProviderMigrator;
import com.inet.plugin.ai.setup.AiProviderSelectionMigrationStep;
import com.inet.plugin.ai.structure.TranslationsConfigStructure;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.stub.Launcher;
import com.inet.stub.services.OutsideServices;

/** Jobs of the AI plug-in, started as the launcher starts it, against the LLM stand-ins. */
public class AiMiscTest {

    /**
     * One client shared by call for every request to the host.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Started on port 0; its real port goes into base in start.
     */
    private static Server services;

    /**
     * The launched host; call puts its url() in front of every path.
     */
    private static Launcher.Host host;

    @BeforeAll
    static void start() throws Exception {
        services = OutsideServices.start( 0 );
        String base = "http://127.0.0.1:" + OutsideServices.port( services );
        System.setProperty( "ai.openai.url", base );
        System.setProperty( "ai.claude.url", base );
        // Unlike the two "ai.*" properties, this old setting takes the full chat completions path,
        // not only the base.
        System.setProperty( "chatgpt.openai.url", base + "/v1/chat/completions" );
        // the old settings of the chat completion plug-in beside two providers of the AI plug-in
        host = Launcher.start( Map.of( "chatgpt.openaikey", "sk-old", "chatgpt.gptmodel", "gpt-4o-mini", "ai.adhoc.usedefaultprovider", "true", "ai.providers",
                                       "[{'displayname':'Claude','key':'Claude','apikey':'k','gptmodel':'claude-sonnet-4-5','maxContentSize':'0'},"
                                                       + "{'displayname':'Local','key':'Ollama','ollamaURL':'" + base + "/local','ollamaModel':'mistral','maxContentSize':'0'}]" ) );
    }

    @AfterAll
    static void stop() throws Exception {
        // Closed in the reverse order of start.
        host.close();
        services.stop();
    }

    /** @return the answer of a call as the admin; a body is sent as JSON */
    static String call( String path, String body ) throws Exception {
        // Sends a fixed Basic Authorization header and a JSON content type, even for GET.
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( host.url() + path ) ).header( "Authorization", "Basic YWRtaW46YWRtaW4=" )
                                                 .header( "Content-Type", "application/json" );
        // Only null selects GET; an empty string still sends a POST. For example,
        // call("host/setup", "") runs the due steps, while call("host/setup", null) only lists
        // them.
        request = body == null ? request.GET() : request.POST( HttpRequest.BodyPublishers.ofString( body ) );
        HttpResponse<String> response = CLIENT.send( request.build(), HttpResponse.BodyHandlers.ofString() );
        // Any status other than 200 fails the test, with the body as the message.
        assertEquals( 200, response.statusCode(), response.body() );
        return response.body();
    }

    /** @return the entries of the AI plug-in's event log with the category, each [time, event, user, message, data, none, tokens, provider, category] */
    static List<List<Object>> log( String category ) {
        // Keeps entries whose last element equals the category. The index comments in other tests
        // (1 is the event, 7 the provider) follow the layout in the doc comment above.
        return EventLog.register( "eventlog.gpt" ).getEntries().stream().filter( entry -> category.equals( entry.get( entry.size() - 1 ) ) ).toList();
    }

    /** Creates a ticket from an e-mail with the body and waits until the spam filter had the answer of the model. */
    static TicketVO mail( String body ) throws Exception {
        // The Usage count before the mail; the loop below waits for it to change.
        int answers = usages();
        // The body is wrapped as HTML and posted with a sender address; the answer is the new
        // ticket's id.
        int id = Integer.parseInt( call( "host/tickets?email=sender@example.com", "<html><body>" + body + "</body></html>" ) );
        // Polls at most 250 times, 20 ms apart, about 5 seconds. If no new Usage entry shows up,
        // the loop just ends and the ticket is read anyway.
        for( int i = 0; i < 250 && usages() == answers; i++ ) {
            Thread.sleep( 20 );
        }
        // A further 200 ms pause before the ticket is read. A deleted ticket reads as null, which
        // spamFilterRules relies on.
        Thread.sleep( 200 );
        return TicketManager.getReaderForSystem().getTicket( id );
    }

    static int usages() {
        // Counts only "Usage" events of the spam-filter category; mail uses this count to wait for
        // an answer.
        return (int)log( "spamfilter" ).stream().filter( entry -> "Usage".equals( entry.get( 1 ) ) ).count();
    }

    static void saveSpamSettings( String settings ) throws Exception {
        // Only the keys in the given JSON are sent to the spam-filter settings category.
        call( "host/config/save?category=category.ai.spamfilter", settings );
    }

    /** The spam filter on new e-mail tickets and the log of its setting changes. */
    @Test
    void spamFilter() throws Exception {
        // The log size before the change, so only the entries written by this save are inspected.
        int logged = log( "spamfilter" ).size();
        // Switches the filter on with a prompt and the priority action, with priority id 3.
        saveSpamSettings( "{'chatgpt.spamfilterprompt.active':'true','chatgpt.spamfilterprompt':'We sell printers.','chatgpt.spamfilterprompt.action':"
                          + "'chatgpt.spamfilterprompt.priority','chatgpt.spamfilterprompt.priority.id':'3'}" );
        try {
            // One save writes both a change event and an activation event; their order is not
            // checked.
            List<Object> events = log( "spamfilter" ).subList( logged, log( "spamfilter" ).size() ).stream().map( entry -> entry.get( 1 ) ).toList();
            assertEquals( 2, events.size() );
            assertTrue( events.containsAll( List.of( "ChangedSpamFilter", "ActivatedSpamFilter" ) ), events.toString() );

            // the stand-in answers with the mail's last line: the spam probability
            assertEquals( 3, mail( "60%" ).getValue( Tickets.FIELD_PRIORITY_ID ) );
            // The filter acts at 60 but not at 59, so a 59 answer leaves the ticket without
            // changed values.
            assertEquals( Map.of(), mail( "59" ).getValues() );
            // Created without an e-mail sender, so the filter is not asked at all. There is no
            // Usage entry to wait for, hence the fixed pause.
            int inquiry = Integer.parseInt( call( "host/tickets", "99" ) );
            Thread.sleep( 300 );
            assertEquals( Map.of(), TicketManager.getReaderForSystem().getTicket( inquiry ).getValues() );

            // Changes only the action, now a resource with id 2. The filter stays active from the
            // save above.
            saveSpamSettings( "{'chatgpt.spamfilterprompt.action':'chatgpt.spamfilterprompt.resource','chatgpt.spamfilterprompt.resource.id':'2'}" );
            assertEquals( HDUsersAndGroups.getResourceGroupUUID( 2 ), mail( "95" ).getValue( Tickets.FIELD_RESOURCE_GUID ) );
        } finally {
            // Switching off in finally keeps later tests from running with an active filter.
            saveSpamSettings( "{'chatgpt.spamfilterprompt.active':'false'}" );
        }
        // Deactivating writes a final "DeactivatedSpamFilter" entry.
        assertEquals( "DeactivatedSpamFilter", log( "spamfilter" ).get( log( "spamfilter" ).size() - 1 ).get( 1 ) );
    }

    /** The spam answer is a number with at most one trailing sign; only the configured action is taken; an inactive filter asks nothing. */
    @Test
    void spamFilterRules() throws Exception {
        // With the delete action, a ticket judged as spam is removed.
        saveSpamSettings( "{'chatgpt.spamfilterprompt.active':'true','chatgpt.spamfilterprompt.action':'chatgpt.spamfilterprompt.delete'}" );
        try {
            // "100!" has one trailing sign, so it is read as 100 and the ticket is deleted;
            // reading it back gives null.
            assertNull( mail( "100!" ) );
            // "85%." has two trailing signs, so it is not taken as a number and the ticket stays.
            assertNotNull( mail( "85%." ) );
        } finally {
            saveSpamSettings( "{'chatgpt.spamfilterprompt.active':'false'}" );
        }
        // With the filter off again, a new e-mail ticket must add no Usage entry and must stay.
        int answers = usages();
        int id = Integer.parseInt( call( "host/tickets?email=sender@example.com", "99" ) );
        Thread.sleep( 300 );
        assertEquals( answers, usages() );
        assertNotNull( TicketManager.getReaderForSystem().getTicket( id ) );
    }

    /** The report functions ai(text), ai(text, provider) and gpt(text). */
    @Test
    void reportFunctions() throws Exception {
        // Spaces are URL-encoded in the argument. The answer is a JSON string, hence the quotes.
        assertEquals( "\"echo: Sales of 2025\"", call( "host/formula?function=ai&arg=Sales%20of%202025", null ) );
        // The second argument names the provider. Column 7 of the newest reporting entry then
        // holds "Claude".
        assertEquals( "\"echo: Hello\"", call( "host/formula?function=ai&arg=Hello&arg=Claude", null ) );
        assertEquals( "Claude", log( "reporting" ).get( log( "reporting" ).size() - 1 ).get( 7 ) );
        // gpt of the chat completion plug-in comes first by the name alone
        assertEquals( "\"echo: Hi\"", call( "host/formula?function=AIUserDefinedFunction.gpt&arg=Hi", null ) );
        // "GPT" is the provider the migrator created from the old key.
        assertEquals( "GPT", log( "reporting" ).get( log( "reporting" ).size() - 1 ).get( 7 ) );
    }

    /** The translations provider, with the default provider and with the chosen one. */
    @Test
    void translations() throws Exception {
        // The body has two paragraphs separated by a blank line.
        String texts = "{'title':'Welcome','body':'First line\\n\\nSecond line'}";
        // Each paragraph gets its own "[DE] " prefix, while the blank line between them is kept.
        assertEquals( "{\"title\":\"[DE] Welcome\",\"body\":\"[DE] First line\\n\\n[DE] Second line\"}", call( "host/translations?provider=ai&from=en&to=de", texts ) );
        // With no manual provider set, the first provider, "GPT", answers.
        assertEquals( "GPT", log( "translations" ).get( log( "translations" ).size() - 1 ).get( 7 ) );
        // Choosing "Local" by hand sends the translation to that provider; finally resets the
        // setting to null.
        ConfigurationManager.getInstance().getCurrent().put( "ai.translations.manualprovider", "Local" );
        try {
            assertEquals( "{\"title\":\"[FR] Welcome\",\"body\":\"[FR] First line\\n\\n[FR] Second line\"}", call( "host/translations?provider=ai&from=en&to=fr", texts ) );
            assertEquals( "Local", log( "translations" ).get( log( "translations" ).size() - 1 ).get( 7 ) );
        } finally {
            ConfigurationManager.getInstance().getCurrent().put( "ai.translations.manualprovider", null );
        }
        // the provider select of the page lists the providers of the settings being edited
        Set<ConfigProperty> properties = new HashSet<>();
        // The draft provider list passed in the settings is used instead of the stored one.
        new TranslationsConfigStructure().addPropertiesTo( properties, "group.ai.translations.provider", false,
                                                           new ConfigStructureSettings( Map.of( "ai.providers", "[{'displayname':'Draft'}]" ) ) );
        SelectConfigProperty select = properties.stream().filter( SelectConfigProperty.class::isInstance ).map( SelectConfigProperty.class::cast ).findFirst().orElseThrow();
        // The default choice comes first, then each draft provider by display name.
        assertEquals( List.of( "__DEFAULT__", "Draft" ), select.getOptions().stream().map( LocalizedKey::getKey ).toList() );
    }

    /** Entries are sent in chunks of at most 10000 characters, one request each; a line is translated once. */
    @Test
    void translationChunks() throws Exception {
        Map<String, String> texts = new LinkedHashMap<>();
        for( int i = 0; i < 3; i++ ) {
            // k0, k1 and k2 each have 4001 characters and differ in their first digit.
            texts.put( "k" + i, i + "x".repeat( 4000 ) );
        }
        // Same text as k0, so it must not be sent a second time.
        texts.put( "same", "0" + "x".repeat( 4000 ) );
        int queries = log( "translations" ).size();
        Map<?, ?> translated = new Json().fromJson( call( "host/translations?provider=ai&from=en&to=de", new Json().toJson( texts ) ), Map.class );
        // Every key, "same" included, gets the translation of its own text.
        texts.forEach( ( key, text ) -> assertEquals( "[DE] " + text, translated.get( key ) ) );
        // Three distinct texts of 4001 characters: two fit in 10000 (8002), and the third would
        // make 12003. That gives two Query entries.
        assertEquals( 2, log( "translations" ).subList( queries, log( "translations" ).size() ).stream().filter( entry -> "Query".equals( entry.get( 1 ) ) ).count() );
    }

    /** The migrator moved the old key at the start; the setup wizard runs the two steps once. */
    @Test
    void migratorAndSetupSteps() throws Exception {
        // The migrator ran when the host started; this test only reads what it left behind.
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        List<?> providers = new Json().fromJson( config.get( "ai.providers" ), List.class );
        // The entry made from the old key comes first, ahead of the two configured providers.
        assertEquals( List.of( "GPT", "Claude", "Local" ), providers.stream().map( provider -> ((Map<?, ?>)provider).get( "displayname" ) ).toList() );
        // The old key and model moved into the new entry, and the old key is gone from the
        // configuration.
        assertEquals( "sk-old", ((Map<?, ?>)providers.get( 0 )).get( "apikey" ) );
        assertEquals( "gpt-4o-mini", ((Map<?, ?>)providers.get( 0 )).get( "gptmodel" ) );
        assertNull( config.get( "chatgpt.openaikey" ) );

        // Creates a task that uses the old job and action extension names and the old
        // "[gptjob.response]" placeholder; the answer is its id.
        String id = new Json().fromJson( call( "host/tasks", "{'jobs':[{'extension':'GPTJob','properties':{'PROPERTY_REQUEST':'Hi'}}],'actions':["
                                                             + "{'extension':'result.gptcategorize','properties':{'fieldToChange':'FilterTypeCategory'}},"
                                                             + "{'extension':'result.cowork.message','properties':{'message':'News: [gptjob.response]'}}]}" ), String.class );
        // %1$s is filled twice with the same value, once for each of the two steps.
        String pending = "[{\"step\":\"AITaskPlannerActionMigratorSetupStep\",\"pending\":%1$s},{\"step\":\"AIProviderSelectionMigrationSetupStep\",\"pending\":%1$s}]";
        assertEquals( String.format( pending, true ), steps() );
        // A POST runs every due step and returns the names of the steps it ran.
        assertEquals( "[\"AITaskPlannerActionMigratorSetupStep\",\"AIProviderSelectionMigrationSetupStep\"]", call( "host/setup", "" ) );
        List<?> tasks = new Json().fromJson( call( "host/tasks", null ), List.class );
        Map<?, ?> task = tasks.stream().map( Map.class::cast ).filter( stored -> id.equals( stored.get( "id" ) ) ).findFirst().orElseThrow();
        // The job extension is renamed, while its properties stay unchanged.
        assertEquals( "[{\"extension\":\"AIJob\",\"properties\":{\"PROPERTY_REQUEST\":\"Hi\"}}]", new Json().toJson( task.get( "jobs" ) ) );
        // The action extension and the placeholder inside the message are renamed too.
        assertEquals( "[{\"extension\":\"result.aicategorize\",\"properties\":{\"fieldToChange\":\"FilterTypeCategory\"}},"
                      + "{\"extension\":\"result.cowork.message\",\"properties\":{\"message\":\"News: [aiquery.response]\"}}]", new Json().toJson( task.get( "actions" ) ) );
        // "ai.adhoc.usedefaultprovider" was "true" at launch, so the step set the manual provider
        // to the default marker.
        assertEquals( "__DEFAULT__", config.get( "ai.adhoc.manualprovider" ) );

        // done once: nothing is due any more
        assertEquals( String.format( pending, false ), steps() );
        // A second run finds nothing due and runs no step.
        assertEquals( "[]", call( "host/setup", "" ) );
    }

    /** @return the steps of the setup wizard without their names */
    static String steps() throws Exception {
        // GET only lists the steps; it runs none.
        List<?> steps = new Json().fromJson( call( "host/setup", null ), List.class );
        // A LinkedHashMap fixes the key order, so the JSON can be compared as a string.
        return new Json().toJson( steps.stream().map( Map.class::cast ).map( step -> {
            Map<Object, Object> shown = new LinkedHashMap<>();
            shown.put( "step", step.get( "step" ) );
            shown.put( "pending", step.get( "pending" ) );
            return shown;
        } ).toList() );
    }

    /** Each old form: the old key with and without a readable provider list; each selection flag; the versions that need the task migration. */
    @Test
    void oldFormsMigrate() throws Exception {
        // A fresh configuration, so this test does not touch the host's current one.
        Configuration old = new Configuration();
        old.put( "ai.providers", "not json" );
        new AiProviderMigrator().migrate( old );
        // Without the old key, an unreadable provider list is left exactly as it was.
        assertEquals( "not json", old.get( "ai.providers" ) );
        old.put( "chatgpt.openaikey", "sk-2" );
        new AiProviderMigrator().migrate( old );
        // With the old key, a single GPT entry is built with a default model and system prompt, in
        // the key order of the expected string.
        assertEquals( "[{\"apikey\":\"sk-2\",\"displayname\":\"GPT\",\"gptmodel\":\"gpt-4o\",\"key\":\"GPT\","
                      + "\"openaisystemprompt\":\"You are a helpful assistant that will do its best to fulfill the user request.\"}]", old.get( "ai.providers" ) );

        Configuration config = ConfigurationManager.getInstance().getCurrent();
        Map<String, String> flags = new HashMap<>();
        for( String feature : List.of( "ai.ticketlist.suggest", "ai.ticketlist.summarize", "ai.ticketlist.rewrite", "ai.ticketlist.kbentry", "ai.translations",
                                       "help.ai.search" ) ) {
            // Written as "TRUE" in upper case; the results below show it is read as true.
            flags.put( feature + ".usedefaultprovider", "TRUE" );
            flags.put( feature + ".manualprovider", "Claude" );
        }
        // Overrides the "TRUE" set in the loop for this one feature.
        flags.put( "help.ai.search.usedefaultprovider", "false" );
        config.putAll( flags );
        try {
            // Run directly, not through the setup endpoint.
            new AiProviderSelectionMigrationStep().execute( new EmptyStepConfig(), Map.of() );
            assertEquals( "__DEFAULT__", config.get( "ai.ticketlist.kbentry.manualprovider" ) );
            assertEquals( "__DEFAULT__", config.get( "ai.translations.manualprovider" ) );
            // With the flag false, the manual choice "Claude" is kept.
            assertEquals( "Claude", config.get( "help.ai.search.manualprovider" ) );
        } finally {
            // Setting every flag to null removes them from the shared configuration.
            flags.replaceAll( ( key, value ) -> null );
            config.putAll( flags );
        }
    }

    /** The cancel service method cancels a running execution by its id. */
    @Test
    void cancel() throws Exception {
        // The POST starts an execution under client id c42 and answers "true"; a GET asks whether
        // it is still running.
        assertEquals( "true", call( "host/executions?clientId=c42", "" ) );
        // Cancelling an unknown id leaves c42 running.
        call( "api?method=ai.progress.cancel.executor", "{'clientId':'unknown'}" );
        assertEquals( "true", call( "host/executions?clientId=c42", null ) );
        call( "api?method=ai.progress.cancel.executor", "{'clientId':'c42'}" );
        assertEquals( "false", call( "host/executions?clientId=c42", null ) );
    }

    /** The statistics page lists the AI event log with its columns. */
    @Test
    void eventLogDescription() throws Exception {
        List<?> descriptions = new Json().fromJson( call( "host/eventlog/descriptions", null ), List.class );
        List<Object> columns = descriptions.stream().map( Map.class::cast ).map( description -> description.get( "columns" ) ).map( List.class::cast )
                                           .filter( list -> list.toString().contains( "aiProvider" ) ).findFirst().orElseThrow();
        Map<Object, Object> indexes = new LinkedHashMap<>();
        // Maps each column key to its index in the log entries.
        columns.stream().map( Map.class::cast ).forEach( column -> indexes.put( column.get( "key" ), column.get( "index" ) ) );
        // Indexes 4 and 5 (data and none) are not shown as columns.
        assertEquals( "{statistics.entry.eventlog.time=0, statistics.entry.eventlog.event=1, statistics.entry.eventlog.user=2, statistics.entry.eventlog.message=3, "
                      + "statistics.entry.eventlog.gpt.colName=6, statistics.entry.eventlog.aiProvider=7, statistics.entry.eventlog.category=8}", indexes.toString() );
    }
}
