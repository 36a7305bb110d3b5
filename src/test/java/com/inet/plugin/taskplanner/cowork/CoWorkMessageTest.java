/*
 * Tests drive the task planner's chat message result action end to end against a local HTTP
 * service. The @BeforeAll step writes a seven-byte report file, starts the service on a free port
 * and creates one team with two channels through its REST API. It keeps the team id and the id of
 * the "General" channel in static fields that every test shares. Each test starts its own host
 * through start, runs a task or queries the plug-in, and checks the outcome by reading the
 * channel's messages back with call. Messages pile up in the one service across tests, so tests
 * compare counts before and after rather than absolute sizes.
 */
package com.inet.plugin.taskplanner.cowork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.stub.HostServlet;
import com.inet.stub.Launcher;
import com.inet.stub.services.OutsideServices;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.job.FileJobFactory;
import com.inet.taskplanner.server.api.job.JobDefinition;

/** The chat message result action, its channel list and its settings page, run from the start against the chat server stand-in. */
public class CoWorkMessageTest {

    /**
     * The running service, started once for the class and stopped in stopServices.
     */
    private static Server services;

    /**
     * Base URL ending in "/", so every path passed to call is appended without a leading slash.
     */
    private static String server;

    private static String teamId;

    /**
     * Id of the "General" channel only; the id of "Random" is not kept because no test posts
     * there.
     */
    private static String channelId;

    @TempDir
    static Path folder;

    private static Path report;

    @BeforeAll
    static void startServices() throws Exception {
        // "numbers" is seven bytes, which is the size that postsMessageWithAttachments expects for
        // the attached file.
        report = Files.writeString( folder.resolve( "report.txt" ), "numbers" );
        // Port 0 lets the service pick a free port, which OutsideServices.port reads back on the
        // next line.
        services = OutsideServices.start( 0 );
        server = "http://127.0.0.1:" + OutsideServices.port( services ) + "/";
        teamId = (String)call( "POST", "api/cowork/teams/", "{\"displayName\":\"Sales\"}" ).get( "id" );
        // "Random" is created before "General", yet listsTeamChannelsFilteredBySearch expects
        // "Sales - General" first, so the channel list does not follow creation order.
        call( "POST", "api/cowork/teams/" + teamId + "/channels/", "{\"displayName\":\"Random\"}" );
        // The channel answer carries its id under "channelId", while the team answer above uses
        // "id".
        channelId = (String)call( "POST", "api/cowork/teams/" + teamId + "/channels/", "{\"displayName\":\"General\"}" ).get( "channelId" );
    }

    @AfterAll
    static void stopServices() throws Exception {
        services.stop();
    }

    /**
     * Sends an authorized request and parses the body as a JSON object. A null body sends no body.
     * An answer that starts with "[" is wrapped as {"list":...}, so the result is always a Map and
     * callers read arrays under "list". For example, "[{"text":"a"}]" becomes a map whose "list"
     * holds one entry.
     */
    private static Map<?, ?> call( String method, String path, String body ) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( server + path ) ).header( "Authorization", "Bearer " + OutsideServices.COWORK_TOKEN );
        request.method( method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( body ) );
        String answer = HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() ).body();
        return new Json().fromJson( answer.startsWith( "[" ) ? "{\"list\":" + answer + "}" : answer, Map.class );
    }

    /**
     * Lists the messages of the General channel; tests take its size before and after a run.
     */
    private static List<?> messages() throws Exception {
        return (List<?>)call( "GET", "api/cowork/teams/" + teamId + "/channels/" + channelId + "/messages/", null ).get( "list" );
    }

    private static Launcher.Host start( String token ) throws Exception {
        // The translate URL points at the same local service, so the job named DeepLJob is
        // answered there too. Tests pass the valid token, "" or "wrong" to reach the token checks.
        return Launcher.start( Map.of( "cowork.taskplanner.server", server, "cowork.taskplanner.token", token, "deepl.url", server + "v2/translate", "deepl.apikey", "key" ) );
    }

    /**
     * A task with the task planner's job FileJob, which hands on report.txt, a DeepL job whose value fills the message's
     * placeholder, and the message action.
     */
    private static TaskPlanner.Execution runTask( boolean attachments, String teamChannel ) {
        TaskDefinition task = new TaskDefinition( "report" );
        // FileJob hands the report file on to the actions; the message action attaches it only
        // when addAttachments is "true".
        task.addJob( new JobDefinition( "FileJob", Map.of( FileJobFactory.PROPERTY_PATHS, report.toString() ) ) );
        // The job's response is what the "[deepljob.response]" placeholder below is replaced with;
        // the tests expect "[DE] The report" for this request and target language.
        task.addJob( new JobDefinition( "DeepLJob", Map.of( "PROPERTY_REQUEST", "The report", "deepljob.targetlang", "DE" ) ) );
        // teamChannel takes the form "teamId-channelId"; a value without the "-channelId" part
        // gives config.channel.missing in refusesMissingChannelTokenOrWrongToken.
        task.addResultAction( new ResultActionDefinition( "taskplanner.coworkmessage",
                                                          Map.of( "teamChannel", teamChannel, "message", "[deepljob.response]", "addAttachments", String.valueOf( attachments ) ) ) );
        // The returned execution's errors() is an empty list when the task succeeded.
        return TaskPlanner.getInstance().run( task );
    }

    @Test
    void postsMessageWithAttachments() throws Exception {
        try( Launcher.Host host = start( OutsideServices.COWORK_TOKEN ) ) {
            int before = messages().size();
            TaskPlanner.Execution execution = runTask( true, teamId + "-" + channelId );
            // Comparing with List.of() shows any error texts in the failure message instead of a
            // bare false.
            assertEquals( List.of(), execution.errors() );
            List<?> messages = messages();
            assertEquals( before + 1, messages.size() );
            // The new message is the last one in the list.
            Map<?, ?> message = (Map<?, ?>)messages.get( messages.size() - 1 );
            assertEquals( "[DE] The report", message.get( "text" ) );
            // "files" carries the uploaded file with its name, byte size and text content, while
            // "attachments" (checked below) refers to it by name.
            Map<?, ?> file = (Map<?, ?>)((List<?>)message.get( "files" )).get( 0 );
            assertEquals( "report.txt", file.get( "name" ) );
            assertEquals( 7, file.get( "size" ) );
            assertEquals( "numbers", file.get( "content" ) );
            assertEquals( "report.txt", ((Map<?, ?>)((List<?>)message.get( "attachments" )).get( 0 )).get( "name" ) );
        }
    }

    @Test
    void postsPlainMessageAndShowsSummary() throws Exception {
        try( Launcher.Host host = start( OutsideServices.COWORK_TOKEN ) ) {
            int before = messages().size();
            assertEquals( List.of(), runTask( false, teamId + "-" + channelId ).errors() );
            List<?> messages = messages();
            assertEquals( before + 1, messages.size() );
            // With attachments off, the message has no "files" key at all.
            assertEquals( null, ((Map<?, ?>)messages.get( messages.size() - 1 )).get( "files" ) );
            // The summary is asked of the factory found by its name, not of a running task. A
            // definition with a display text and a message gives two entries.
            SummaryInfo summary = ServerPluginManager.getInstance().getSingleInstanceByName( com.inet.taskplanner.server.api.action.ResultActionFactory.class,
                                                                                             "taskplanner.coworkmessage", false )
                            .getSummary( new ResultActionDefinition( "x", Map.of( "teamChannel.display", "Sales - General", "message", "hi" ) ) );
            assertEquals( 2, summary.getEntries().size() );
        }
    }

    @Test
    void refusesMissingChannelTokenOrWrongToken() throws Exception {
        try( Launcher.Host host = start( OutsideServices.COWORK_TOKEN ) ) {
            // Only the team id and no channel part, so the action reports the missing channel.
            assertTrue( runTask( false, teamId ).errors().get( 0 ).contains( "config.channel.missing" ), "no channel" );
        }
        // Each block starts and closes its own host, because the token is a host setting; an empty
        // token counts as missing.
        try( Launcher.Host host = start( "" ) ) {
            assertTrue( runTask( false, teamId + "-" + channelId ).errors().get( 0 ).contains( "config.token.missing" ), "no token" );
        }
        // The service refuses this token, which turns into a config.error.denied error.
        try( Launcher.Host host = start( "wrong" ) ) {
            assertTrue( runTask( false, teamId + "-" + channelId ).errors().get( 0 ).contains( "config.error.denied" ), "refused token" );
        }
    }

    @Test
    void listsTeamChannelsFilteredBySearch() throws Exception {
        try( Launcher.Host host = start( OutsideServices.COWORK_TOKEN ) ) {
            // No search text and no saved value gives every channel of every team, labelled "team
            // - channel".
            List<DataEntry> all = TaskPlanner.getInstance().getFieldEntries( "teamChannel", null, null );
            List<String> labels = new ArrayList<>();
            all.forEach( entry -> labels.add( entry.getLabel() ) );
            assertEquals( List.of( "Sales - General", "Sales - Random" ), labels );
            // "GEN" matches "General" regardless of case, and the entry's value is the same
            // "teamId-channelId" form that runTask uses.
            List<DataEntry> general = TaskPlanner.getInstance().getFieldEntries( "teamChannel", "GEN", null );
            assertEquals( 1, general.size() );
            assertEquals( teamId + "-" + channelId, general.get( 0 ).getValue() );
            // the saved value (the entry's key) is found in the list and not put in front once more
            assertEquals( 2, TaskPlanner.getInstance().getFieldEntries( "teamChannel", null, teamId + "-" + channelId ).size() );
        }
    }

    @Test
    void settingsPageValidatesServerAndToken() throws Exception {
        try( Launcher.Host host = start( OutsideServices.COWORK_TOKEN ) ) {
            // Only this settings category triggers the server and token checks; the last assertion
            // uses another category.
            String category = "category.cowork.taskplanner";
            // A reachable server with the valid token gives no messages.
            assertEquals( List.of(), validate( category, server, OutsideServices.COWORK_TOKEN ) );
            List<ConfigValidationMsg> refused = validate( category, server, "wrong" );
            assertTrue( refused.get( 0 ).getMessage().startsWith( "config.error.denied" ), refused.toString() );
            // The test expects nothing to answer on port 9 of the loopback address; the message is
            // then tied to the server key.
            List<ConfigValidationMsg> unreachable = validate( category, "http://127.0.0.1:9/", OutsideServices.COWORK_TOKEN );
            assertEquals( "cowork.taskplanner.server", unreachable.get( 0 ).getKey() );
            // A non-HTTP scheme is refused with config.url.notHttp before any connection.
            List<ConfigValidationMsg> notHttp = validate( category, "ftp://127.0.0.1/", OutsideServices.COWORK_TOKEN );
            assertTrue( notHttp.get( 0 ).getMessage().contains( "config.url.notHttp" ), notHttp.toString() );
            // Under another category, even an unreachable server and an empty token give no
            // messages.
            assertEquals( List.of(), validate( "other", "http://127.0.0.1:9/", "" ) );
        }
    }

    /**
     * Runs the host's settings validation for one category with the server and token keys.
     */
    private static List<ConfigValidationMsg> validate( String category, String url, String token ) {
        return HostServlet.validate( category, Map.of( "cowork.taskplanner.server", url, "cowork.taskplanner.token", token ) );
    }
}
