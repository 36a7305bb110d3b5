/*
 * Starts the local translate service from OutsideServices on a free port and a launcher host
 * pointed at it. It then drives the DeepL plug-in through its chat command, its task planner job,
 * its translations provider and the settings save endpoint. The static services and host are
 * shared by every test: they are set up once before all tests and closed after them. Several tests
 * change deepl.apikey or deepl.url in the current configuration and put them back in a finally
 * block, because all later tests read that same configuration.
 */
package com.inet.plugin.deepl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.classloader.translations.TranslationKey;
import com.inet.config.ConfigurationManager;
import com.inet.cowork.api.ChatAnswers;
import com.inet.lib.util.Encryption;
import com.inet.plugin.ServerPluginManager;
import com.inet.stub.Launcher;
import com.inet.stub.services.OutsideServices;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.translations.server.model.TranslationsEntry;
import com.inet.translations.server.provider.ExternalTranslationsProvider;

/** Jobs of the DeepL plug-in, started as the launcher starts it, against the DeepL stand-in. */
public class DeepLTest {

    /**
     * Local HTTP server that answers the translate requests; starting it with port 0 lets the
     * system choose a free port, which OutsideServices.port reads back each time the URL is built.
     */
    private static Server services;

    /**
     * Launcher host shared by all tests; its admin user sends the chat messages, and its url() is
     * the base for the settings request.
     */
    private static Launcher.Host host;

    @BeforeAll
    static void start() throws Exception {
        services = OutsideServices.start( 0 );
        // The full translate URL on the loopback address and the key value "key" go in at startup;
        // the tests that blank or redirect these settings restore exactly these two values.
        host = Launcher.start( Map.of( "deepl.url", "http://127.0.0.1:" + OutsideServices.port( services ) + "/v2/translate", "deepl.apikey", "key" ) );
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        services.stop();
    }

    /**
     * Sends the text as a chat message from the host's admin and returns the answer ChatAnswers
     * collects for it, so assertions compare plain answer text such as "error" or "apikeymissing".
     */
    static String chat( String text ) throws InterruptedException {
        return ChatAnswers.chat( host.admin().getID(), text );
    }

    @Test
    void chatCommand() throws Exception {
        // The answer puts the upper-case target code in brackets before the text, so the
        // lower-case code "de" still yields "[DE] Hallo Welt".
        assertEquals( "[DE] Hallo Welt", chat( "/translate de Hallo Welt" ) );
        // a language name: the start of a display name, in any case
        assertEquals( "[DE] good morning", chat( "/translate German good morning" ) );
        // The prefix "portu" resolves to the code PT-BR, so this is the language the command picks
        // for that prefix.
        assertEquals( "[PT-BR] bom dia", chat( "/translate portu bom dia" ) );
        // an unknown language and a missing text are refused by the service
        assertEquals( "error", chat( "/translate klingon Hello" ) );
        // Two spaces after the code leave only blank text to translate, which the test expects to
        // end in the same "error" answer.
        assertEquals( "error", chat( "/translate de  " ) );
    }

    @Test
    void chatCommandWithoutKey() throws Exception {
        // Blanking the key makes the command answer apikeymissing; the finally block restores
        // "key" so later tests still reach the service even if this assertion fails.
        ConfigurationManager.getInstance().getCurrent().put( "deepl.apikey", "" );
        try {
            assertEquals( "apikeymissing", chat( "/translate de Hallo" ) );
        } finally {
            ConfigurationManager.getInstance().getCurrent().put( "deepl.apikey", "key" );
        }
    }

    /**
     * Wraps one DeepLJob definition in a task named deepl and runs it through the task planner;
     * the execution carries both the results and the error strings, each prefixed with the job
     * name.
     */
    static TaskPlanner.Execution runJob( Map<String, String> properties ) {
        TaskDefinition task = new TaskDefinition( "deepl" );
        task.addJob( new JobDefinition( "DeepLJob", properties ) );
        return TaskPlanner.getInstance().run( task );
    }

    @Test
    void taskPlannerJob() throws Exception {
        // Target language entries carry the code as value and "name - code" as label, e.g. value
        // FR with label "French - FR"; the list is printed when no such entry is found.
        List<DataEntry> languages = TaskPlanner.getInstance().getFieldEntries( "deepljob.targetlang", "", "" );
        assertTrue( languages.stream().anyMatch( e -> e.getValue().equals( "FR" ) && e.getLabel().equals( "French - FR" ) ), languages.toString() );

        // PROPERTY_REQUEST holds the text to translate, and the translation lands in the first
        // result's metadata under deepljob.response.
        TaskPlanner.Execution execution = runJob( Map.of( "PROPERTY_REQUEST", "Good evening", "deepljob.targetlang", "FR" ) );
        assertEquals( List.of(), execution.errors() );
        assertEquals( "[FR] Good evening", execution.results().get( 0 ).getMetaData().get( "deepljob.response" ) );

        // With no request text the error is the key deepljob.requestRequired; an unknown target XX
        // instead comes back from the service as "error".
        assertEquals( List.of( "DeepLJob: deepljob.requestRequired" ), runJob( Map.of( "deepljob.targetlang", "FR" ) ).errors() );
        assertEquals( List.of( "DeepLJob: error" ), runJob( Map.of( "PROPERTY_REQUEST", "x", "deepljob.targetlang", "XX" ) ).errors() );
        // a service that takes the request and never answers: the job fails after its ten seconds
        try( ServerSocket silent = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
            ConfigurationManager.getInstance().getCurrent().put( "deepl.url", "http://127.0.0.1:" + silent.getLocalPort() + "/v2/translate" );
            assertEquals( List.of( "DeepLJob: DeepL request timed out" ), runJob( Map.of( "PROPERTY_REQUEST", "x", "deepljob.targetlang", "DE" ) ).errors() );
        } finally {
            // The URL is rebuilt from the service port so that the remaining tests reach the
            // service again.
            ConfigurationManager.getInstance().getCurrent().put( "deepl.url", "http://127.0.0.1:" + OutsideServices.port( services ) + "/v2/translate" );
        }
        // Looks up the job factory by its name, DeepLJob; the summary for the same properties must
        // show the request text as one of its entry values.
        JobSummaryInfo summary = ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class, "DeepLJob", false )
                        .getSummary( new JobDefinition( "DeepLJob", Map.of( "PROPERTY_REQUEST", "Good evening", "deepljob.targetlang", "FR" ) ) );
        assertTrue( summary.getEntries().stream().anyMatch( entry -> entry.value().equals( "Good evening" ) ), summary.getEntries().toString() );
        ConfigurationManager.getInstance().getCurrent().put( "deepl.apikey", "" );
        try {
            // With the key blank, the job reports deepljob.apikeyRequired even though no target
            // language is given.
            assertEquals( List.of( "DeepLJob: deepljob.apikeyRequired" ), runJob( Map.of( "PROPERTY_REQUEST", "x" ) ).errors() );
        } finally {
            ConfigurationManager.getInstance().getCurrent().put( "deepl.apikey", "key" );
        }
    }

    @Test
    void translationsProvider() throws Exception {
        // The provider registered under "deepl" reports itself available with the key and URL
        // configured at start.
        ExternalTranslationsProvider deepl = ServerPluginManager.getInstance().getSingleInstanceByName( ExternalTranslationsProvider.class, "deepl", false );
        assertTrue( deepl.isAvailable() );
        Map<TranslationKey, TranslationsEntry> entries = new LinkedHashMap<>();
        // more than 10000 characters, so the texts go out in several chunks
        for( int i = 0; i < 400; i++ ) {
            entries.put( new TranslationKey( "bundle", "key" + i ), new TranslationsEntry( "Text number " + i + " of the resource bundle" ) );
        }
        // The expected answer shows that each non-empty line gets its own prefix, while the blank
        // line between them is kept as it is.
        entries.put( new TranslationKey( "bundle", "lines" ), new TranslationsEntry( "First line\n\nSecond line" ) );
        // doTranslation writes the translations into the entry objects held in the map, which is
        // why the assertions read them back through getTranslation.
        deepl.doTranslation( "en", "de", entries );
        // The first and the last of the 400 entries are checked, so texts from both ends of the
        // chunked run must come back translated.
        assertEquals( "[DE] Text number 0 of the resource bundle", entries.get( new TranslationKey( "bundle", "key0" ) ).getTranslation() );
        assertEquals( "[DE] Text number 399 of the resource bundle", entries.get( new TranslationKey( "bundle", "key399" ) ).getTranslation() );
        assertEquals( "[DE] First line\n\n[DE] Second line", entries.get( new TranslationKey( "bundle", "lines" ) ).getTranslation() );
    }

    @Test
    void settingsPage() throws Exception {
        // Posts both DeepL settings as JSON to the host's config save endpoint for the category
        // cowork.deepl, with admin basic authentication.
        HttpRequest request = HttpRequest.newBuilder( URI.create( host.url() + "host/config/save?category=cowork.deepl" ) )
                                         .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( "admin:admin".getBytes() ) )
                                         .POST( HttpRequest.BodyPublishers.ofString( "{\"deepl.apikey\":\"secret\",\"deepl.url\":\"http://127.0.0.1:1/v2/translate\"}" ) )
                                         .build();
        try {
            assertEquals( 200, HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofString() ).statusCode() );
            String stored = ConfigurationManager.getInstance().getCurrent().get( "deepl.apikey" );
            // The stored key differs from the posted one but decrypts back to it through
            // Encryption, while the URL is stored exactly as sent.
            assertNotEquals( "secret", stored );
            assertEquals( "secret", Encryption.decrypt( stored ) );
            assertEquals( "http://127.0.0.1:1/v2/translate", ConfigurationManager.getInstance().getCurrent().get( "deepl.url" ) );
        } finally {
            // putAll restores both key and URL in one call, whatever the save request did.
            ConfigurationManager.getInstance().getCurrent().putAll( Map.of( "deepl.apikey", "key", "deepl.url",
                                                                            "http://127.0.0.1:" + OutsideServices.port( services ) + "/v2/translate" ) );
        }
    }
}
