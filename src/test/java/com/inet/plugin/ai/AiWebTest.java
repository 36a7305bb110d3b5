/*
 * Starts the outside services on a free port and a host whose two AI providers, GPT and Gemini,
 * point at them, then drives the AI plug-in over HTTP with basic authentication. The host also
 * gets an admin password, a CLI allow list, one skill, and two accounts with different rights:
 * "carol" with webapi.core and ai, "dave" with webapi.core only. Every request goes through send;
 * post adds a JSON body and requires status 200; askWithTool posts an AI request that offers one
 * tool and returns the answer text. NotesExtension is registered after the start so that the web
 * API tool has an operation guarded by its own permission. The client, the services and the host
 * are static, are shared by all tests, and are shut down once after the last test.
 */
package com.inet.plugin.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.plugin.ai.tools.CLIAITool;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.stub.Launcher;
import com.inet.stub.services.OutsideServices;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.Operation;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/** Jobs of the AI plug-in (settings pages, tools, web API) through the started host, against the LLM stand-ins. */
public class AiWebTest {

    /**
     * The tests share this one client, which keeps no login; each request carries its own
     * Authorization header.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Port 0 at start lets the system pick a free port, so the base URL is read back from this
     * server.
     */
    private static Server services;

    /**
     * Its url() is the prefix that send puts before every path.
     */
    private static Launcher.Host host;

    @BeforeAll
    static void start() throws Exception {
        services = OutsideServices.start( 0 );
        String base = "http://127.0.0.1:" + OutsideServices.port( services );
        // The provider list is written with single quotes and becomes JSON at start, where every
        // quote is replaced by a double quote. Only Gemini names its own URL here. GPT reaches the
        // same services through the host property ai.openai.url.
        String providers = "[{'displayname':'GPT','key':'GPT','apikey':'k','gptmodel':'gpt-4o','maxContentSize':'0'},"
                           + "{'displayname':'Gemini','key':'Gemini','apikey':'k','gptmodel':'gemini-2.5-flash','geminiURL':'" + base + "/v1beta/models/','maxContentSize':'0'}]";
        // Each account's password is the first letter of its name ("admin" → "a", "carol" → "c"),
        // because send derives the password that way. The allow list holds the single command
        // "echo hello", and the one configured skill is named "review". The two test accounts
        // differ only by the ai right, which the 403 checks rely on.
        host = Launcher.start( Map.of( "host.property.ai.openai.url", base, "host.property.ai.gemini.url", base, "host.admin.password", "a", //
                                       "ai.providers", providers.replace( '\'', '"' ), //
                                       "ai.cli.allowlist", "[[\"echo hello\"]]", "ai.skills", "[[\"review\",\"List the faults.\"]]", //
                                       "host.user.carol", "c", "host.user.carol.permissions", "webapi.core,ai", //
                                       "host.user.dave", "d", "host.user.dave.permissions", "webapi.core" ) );
        // The extension is registered after the start, when the plug-in manager exists. In the
        // tests the admin can reach its operation, while carol, who lacks notes.read, cannot.
        ServerPluginManager.getInstance().register( WebAPIExtension.class, new NotesExtension() );
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        services.stop();
    }

    /** An extension "notes" for the holders of "notes.read", with one GET operation "today" that answers the caller. */
    static class NotesExtension extends WebAPIExtension {
        /**
         * Registers the only handler, "today"; the web API tool lists it as notes__today__get,
         * built from the extension name, the handler name and the HTTP method.
         */
        NotesExtension() {
            registerRequestHandler( new RequestHandlerBase<Void, Map<String, Object>>( "today" ) {
                @Override
                public String getHelpPageKey() {
                    return "notes";
                }

                // The GET in this annotation becomes the "__get" suffix of the operation name that
                // the tool lists and invokes.
                @Operation( method = "GET" )
                @Override
                public Map<String, Object> handle( HttpServletRequest request, HttpServletResponse response, Void input, List<String> pathTokens, boolean preview ) {
                    // The answer carries the display name of the current account, so the invoke
                    // test can see that the call ran as the calling user ("for":"admin").
                    return Map.of( "note", "release on Friday", "for", UserManager.getInstance().getCurrentUserAccount().getDisplayName() );
                }
            } );
        }

        @Override
        public Permission getRequiredPermission( HttpServletRequest request, List<String> pathTokens ) {
            // The same permission applies to every request and path; it is looked up, or created
            // if the host does not know it yet.
            return Permission.valueOfExistingOrCreate( "notes.read" );
        }

        @Override
        public String extensionDisplayName() {
            return "Notes";
        }

        @Override
        public String extensionDescription() {
            return "Notes";
        }

        @Override
        public String getHelpPageKey() {
            return "notes";
        }

        @Override
        public String getExtensionName() {
            return "notes";
        }
    }

    /**
     * Returns the response whatever its status, so tests can check 400, 403 and 404. A null body
     * sends no body, and a null content type sends no Content-Type header.
     */
    static HttpResponse<String> send( String user, String method, String path, String contentType, String body ) throws Exception {
        // The password part of the basic credentials is the first character of the user name, as
        // the accounts are set up at start.
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( host.url() + path ) )
                                                 .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( (user + ":" + user.charAt( 0 )).getBytes() ) )
                                                 .method( method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( body ) );
        if( contentType != null ) {
            request.header( "Content-Type", contentType );
        }
        return CLIENT.send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    static String post( String user, String path, Object body ) throws Exception {
        // The body is serialized with Json. A status other than 200 fails the test and shows the
        // response body as the message.
        HttpResponse<String> answer = send( user, "POST", path, "application/json", new Json().toJson( body ) );
        assertEquals( 200, answer.statusCode(), answer.body() );
        return answer.body();
    }

    /** @return the answer text of an AI request that offers the one tool */
    static String askWithTool( String user, String tool, String text ) throws Exception {
        // allowedTools narrows the request to the one named tool. In these tests the user text
        // names the tool and its parameters, and the answer text carries the tool's result.
        Map<?, ?> answer = new Json().fromJson( post( user, "api/ai/requests", Map.of( "userText", text, "allowedTools", List.of( tool ) ) ), Map.class );
        return (String)answer.get( "responseText" );
    }

    /** The three settings pages are registered; the skills service methods list and store the skills, with the configuration right. */
    @Test
    void settingsPagesAndSkillsMethods() throws Exception {
        // The page list is read as admin and checked by substrings of its JSON, so the order of
        // keys in the output matters, for example key before priority.
        String pages = send( "admin", "GET", "host/config/pages", null, null ).body();
        assertTrue( pages.contains( "{\"key\":\"configuration.ai\",\"priority\":3500," ), pages );
        assertTrue( pages.contains( "{\"key\":\"configuration.ai.skills\",\"parent\":\"configuration.ai\"" ), pages );
        assertTrue( pages.contains( "\"parent\":\"configuration.ai\",\"priority\":200,\"name\":\"configpage.configuration.ai.integration\",\"groups\":[\"categorygroup.ai\"]" ), pages );

        // The save trims names (" triage " → "triage") and gives a missing description the value
        // "". The ids follow the position in the saved list (triage skill-0, Answer skill-1),
        // while the list comes back ordered by name, so Answer comes first.
        post( "admin", "api?method=ai.skills.save", Map.of( "skills", List.of( Map.of( "name", " triage ", "description", "Sort the tickets." ), Map.of( "name", "Answer" ) ) ) );
        assertEquals( "{\"skills\":[{\"id\":\"skill-1\",\"name\":\"Answer\",\"description\":\"\"},{\"id\":\"skill-0\",\"name\":\"triage\",\"description\":\"Sort the tickets.\"}]}",
                      post( "admin", "api?method=ai.skills.list", Map.of() ) );
        // "a" and "A" count as the same name, so the save is refused with 400; this body is sent
        // raw with single quotes, not through Json.
        assertEquals( 400, send( "admin", "POST", "api?method=ai.skills.save", "application/json", "{'skills':[{'name':'a'},{'name':'A'}]}" ).statusCode() );
        // Without the configuration right, carol gets 403 both when saving and when listing
        // skills.
        assertEquals( 403, send( "carol", "POST", "api?method=ai.skills.save", "application/json", "{'skills':[]}" ).statusCode() );
        assertEquals( 403, send( "carol", "POST", "api?method=ai.skills.list", "application/json", "{}" ).statusCode() );
        // The skills tool finds "triage" only because the save above stored it; the result carries
        // its description.
        assertTrue( askWithTool( "admin", "AISkillsAITool", "AISkillsAITool name=triage" ).contains( "Sort the tickets." ) );
    }

    /** The model calls the CLI, skills and web API tools of a request that offers them. */
    @Test
    void toolsCalledByTheModel() throws Exception {
        // The allow-list entry is "echo hello", and the extra argument "world" is accepted, so the
        // answer holds the real output "hello world\n".
        String allowed = askWithTool( "carol", "CLIAITool", "CLIAITool executable=echo args=hello,world" );
        assertTrue( allowed.contains( "\"stdout\":\"hello world\\n\"" ), allowed );
        // A refused command is not an HTTP error; the tool's refusal text comes back inside the
        // answer.
        String refused = askWithTool( "carol", "CLIAITool", "CLIAITool executable=echo args=bye" );
        assertTrue( refused.contains( "Command is not allowed by the current allow list." ), refused );

        // List, describe and invoke run as admin, who reaches the notes operation.
        String listed = askWithTool( "admin", "WebAPIAITool", "WebAPIAITool action=list" );
        assertTrue( listed.contains( "\"name\":\"notes__today__get\"" ), listed );
        String described = askWithTool( "admin", "WebAPIAITool", "WebAPIAITool action=describe operation=notes__today__get" );
        assertTrue( described.contains( "\"inputSchema\"" ), described );
        String invoked = askWithTool( "admin", "WebAPIAITool", "WebAPIAITool action=invoke operation=notes__today__get" );
        // Status 200 and the admin's display name show that the operation really ran, as the
        // caller.
        assertTrue( invoked.contains( "\"status\":200" ) && invoked.contains( "\"for\":\"admin\"" ), invoked );
        // carol lacks notes.read: the operation is not hers
        assertFalse( askWithTool( "carol", "WebAPIAITool", "WebAPIAITool action=list" ).contains( "notes__today__get" ) );
    }

    /** The CLI tool's rules: the executable's case is ignored, the arguments must equal the allow list entry's and more may follow; the output limit. */
    @Test
    void cliToolRules() throws Exception {
        // The tool is created directly, outside any AI request, yet it still applies the host's
        // allow list, since "echo hello" passes and other arguments fail.
        CLIAITool tool = new CLIAITool();
        // The call result is a map, and its "stdout" holds the captured output of the process.
        assertEquals( "hello again\n", ((Map<?, ?>)tool.call( Map.of( "executable", "echo", "args", List.of( "hello", "again" ) ) )).get( "stdout" ) );
        // input the command does not read keeps its output
        assertEquals( "hello again\n", ((Map<?, ?>)tool.call( Map.of( "executable", "echo", "args", List.of( "hello", "again" ), "stdin", "x".repeat( 1 << 20 ) ) )).get( "stdout" ) );
        // allowed, but there is no such program here
        assertTrue( assertThrows( AIToolException.class, () -> tool.call( Map.of( "executable", "ECHO", "args", List.of( "hello" ) ) ) ).getMessage().startsWith( "Failed to start" ) );
        // the provider's content size limit (tokens) bounds the output, 4 characters a token
        Map<?, ?> limited = (Map<?, ?>)tool.call( Map.of( "executable", "echo", "args", List.of( "hello", "again" ), AITool.MAX_CONTENT_SIZE_KEY, 1L ) );
        // A limit of 1 token allows 1 × 4 = 4 characters, so "hello again\n" is cut to "hell" and
        // flagged truncated.
        assertEquals( List.of( "hell", true ), List.of( limited.get( "stdout" ), limited.get( "truncated" ) ) );
        // Each case throws: "Hello" differs from the entry's argument in case, the empty list
        // lacks the entry's argument, and "hello-world" is not equal to "hello".
        for( List<String> args : List.<List<String>>of( List.of( "Hello" ), List.of(), List.of( "hello-world" ) ) ) {
            assertThrows( AIToolException.class, () -> tool.call( Map.of( "executable", "echo", "args", args ) ), args.toString() );
        }
    }

    /** Providers, requests with history, resources, skills and chat completions; the AI right is needed. */
    @Test
    void webApi() throws Exception {
        String providers = send( "carol", "GET", "api/ai/providers", null, null ).body();
        // GPT comes first in the provider list, as in the configuration.
        assertTrue( providers.startsWith( "[{\"providerId\":\"GPT\"" ) && providers.contains( "\"providerId\":\"Gemini\"" ), providers );
        // "default" resolves to GPT.
        assertTrue( send( "carol", "GET", "api/ai/providers/default", null, null ).body().contains( "\"providerId\":\"GPT\",\"displayName\":\"GPT\"" ) );
        // Lookup by id ignores case here, since "gemini" finds Gemini, which supports uploads.
        assertTrue( send( "carol", "GET", "api/ai/providers/gemini", null, null ).body().contains( "\"uploadSupported\":true" ) );
        // An unknown provider id answers 404 rather than an empty body.
        assertEquals( 404, send( "carol", "GET", "api/ai/providers/none", null, null ).statusCode() );

        // The model echoes the last user text. The returned history holds the two earlier steps
        // plus the new question and its answer, 2 + 2 = 4.
        Map<?, ?> answer = new Json().fromJson( post( "carol", "api/ai/requests", Map.of( "userText", "and now?", "previousConversation",
                                                                                          List.of( Map.of( "text", "hi", "stepType", "user" ), Map.of( "text", "echo: hi", "stepType", "assistant" ) ) ) ), Map.class );
        assertEquals( "echo: and now?", answer.get( "responseText" ) );
        assertEquals( 4, ((List<?>)answer.get( "history" )).size() );

        String boundary = "b0undary";
        // The multipart body is written by hand with CRLF line ends, and its boundary must equal
        // the one in the Content-Type header.
        String multipart = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nrelease on Friday\r\n--" + boundary + "--\r\n";
        Map<?, ?> resource = new Json().fromJson( send( "carol", "POST", "api/ai/resources?providerId=Gemini", "multipart/form-data; boundary=" + boundary, multipart ).body(), Map.class );
        assertEquals( "Gemini", resource.get( "providerId" ) );
        // The uploaded resource id makes Gemini's answer include the file as "[note.txt: …]" after
        // the user text.
        answer = new Json().fromJson( post( "carol", "api/ai/requests", Map.of( "providerId", "Gemini", "userText", "summarize", "resourceIds", List.of( resource.get( "resourceId" ) ) ) ), Map.class );
        assertEquals( "echo: summarize [note.txt: release on Friday]", answer.get( "responseText" ) );
        // Without providerId in the query, the upload is refused with 400.
        assertEquals( 400, send( "carol", "POST", "api/ai/resources", "multipart/form-data; boundary=" + boundary, multipart ).statusCode() );
        // A form whose only part is named "other" has no "file" part, so the upload gets 400.
        String other = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"other\"\r\n\r\nx\r\n--" + boundary + "--\r\n";
        HttpResponse<String> missing = send( "carol", "POST", "api/ai/resources?providerId=Gemini", "multipart/form-data; boundary=" + boundary, other );
        assertEquals( 400, missing.statusCode(), missing.body() );

        // "review" is the skill configured at start, returned with its name and description.
        assertEquals( "{\"name\":\"review\",\"description\":\"List the faults.\"}", send( "carol", "GET", "api/ai/skills/review", null, null ).body() );

        // This is the chat-completions form with choices and messages; the model's echo comes back
        // as the assistant message.
        String completion = post( "carol", "api/ai/v1/chat/completions", Map.of( "messages", List.of( Map.of( "role", "user", "content", "hello" ) ) ) );
        assertTrue( completion.contains( "\"message\":{\"role\":\"assistant\",\"content\":\"echo: hello\"}" ), completion );
        // With stream true and tool_choice required, the response is an event stream. It opens
        // with a tool_call event for connection_test, carries the answer in content deltas, and
        // ends with a stop chunk and "data: [DONE]".
        String stream = post( "carol", "api/ai/chat/completions", Map.of( "stream", true, "tool_choice", "required", "messages", List.of( Map.of( "role", "user", "content", "check" ) ),
                                                                          "tools", List.of( Map.of( "type", "function", "function", Map.of( "name", "connection_test" ) ) ) ) );
        assertTrue( stream.startsWith( "event: tool_call\ndata: {\"tool\":\"connection_test\",\"kind\":\"tool_call\"" ), stream );
        // The first content delta holds only the beginning of the tool result; the rest follows in
        // later deltas.
        assertTrue( stream.contains( "\"delta\":{\"role\":\"assistant\",\"content\":\"tool result: \\\"Connec\"}" ), stream );
        assertTrue( stream.endsWith( "\"delta\":{},\"finish_reason\":\"stop\"}]}\n\ndata: [DONE]\n\n" ), stream );

        // dave may use the web API but not the AI
        HttpResponse<String> denied = send( "dave", "GET", "api/ai/providers", null, null );
        // The ai right is needed for both the provider list and the chat completions path, even
        // for an account that may use the web API.
        assertEquals( 403, denied.statusCode() );
        assertEquals( 403, send( "dave", "POST", "api/ai/v1/chat/completions", "application/json", "{}" ).statusCode() );
    }
}
