/*
 * Tests run the web API core through the servlets of a host started once for the class. That host
 * has an admin with a password and a token, users with different permission sets, and the caller
 * package's plug-in. After the start, DemoExtension is registered directly with the plugin
 * manager, so "api/demo/echo" reaches its echo handler. The send helper builds every HTTP request,
 * and tests check status codes and parts of the body for the extension list, access checks,
 * swagger output, MCP sessions, service methods and the annotated endpoint. A few tests call
 * SchemaGenerator, SwaggerAnnotationConverter and PathTokenizer directly. One test changes a
 * shared setting and restores it in finally, and one starts a separate JVM.
 */
package com.inet.plugin.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.plugin.webapi.caller.GreetingServerPlugin;
import com.inet.plugin.webapi.server.swagger.SchemaGenerator;
import com.inet.plugin.webapi.server.swagger.SwaggerAnnotationConverter;
import com.inet.stub.Launcher;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.media.Schema;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/** The jobs of the web API core through the servlets as the start serves them, with an extension a caller registers. */
public class WebApiCoreTest {

    /**
     * Shared by every test and closed once in stop, so state such as saved settings carries over
     * between tests.
     */
    static Launcher.Host host;

    /**
     * One client is reused for all requests, including those to the separately started JVM.
     */
    static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Matches host.admin.user and host.admin.password from the start settings.
     */
    static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString( "admin:pw".getBytes() );

    /** An extension "demo" with a handler "echo" that answers its path tokens */
    static class DemoExtension extends WebAPIExtension {
        /**
         * The handler's name "echo" follows the extension name "demo", giving the path
         * "api/demo/echo".
         */
        DemoExtension() {
            registerRequestHandler( echo( "echo" ) );
        }

        @Override
        public Permission getRequiredPermission( HttpServletRequest request, List<String> pathTokens ) {
            // Every request to this extension needs "demo.use". So bob, with no permissions, and
            // carol, with only webapi.core, get 403, while dave, who has both, gets 200.
            return Permission.valueOfExistingOrCreate( "demo.use" );
        }

        @Override
        public String extensionDisplayName() {
            // This display name is what serviceMethods finds in the help page tree.
            return "Demo";
        }

        @Override
        public String extensionDescription() {
            return "Demo extension";
        }

        @Override
        public String getHelpPageKey() {
            return "demo";
        }

        @Override
        public String getExtensionName() {
            return "demo";
        }
    }

    /** @return a handler that answers its path tokens and the current user */
    static RequestHandlerBase<Void, Map<String, Object>> echo( String name ) {
        // An anonymous handler with no input type (Void) that answers a map, so the tests can look
        // for tokens and the user name in the JSON body.
        return new RequestHandlerBase<Void, Map<String, Object>>( name ) {
            @Override
            public String getHelpPageKey() {
                return "demo";
            }

            @Override
            public Map<String, Object> handle( HttpServletRequest request, HttpServletResponse response, Void input, List<String> pathTokens,
                                               boolean preview ) {
                // The current user's display name shows which login the request ran as, such as
                // "admin", or "dave" for dave's login.
                return Map.of( "tokens", pathTokens, "user", UserManager.getInstance().getCurrentUserAccount().getDisplayName() );
            }
        };
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port. carol gets only webapi.core, dave also demo.use, and bob no
        // permissions. host.plugins loads the caller's GreetingServerPlugin.
        host = Launcher.start( Map.of( "host.port", "0", "host.admin.user", "admin", "host.admin.password", "pw", "host.admin.token", "tok",
                                       "host.user.bob", "b", "host.user.carol", "c", "host.user.carol.permissions", "webapi.core",
                                       "host.user.dave", "d", "host.user.dave.permissions", "webapi.core, demo.use",
                                       "host.plugins", GreetingServerPlugin.class.getName() ) );
        // Registered after the start, yet the later requests reach it, so extensions are looked up
        // per request.
        ServerPluginManager.getInstance().register( WebAPIExtension.class, new DemoExtension() );
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /**
     * headers holds name and value pairs, so an odd count fails with an
     * ArrayIndexOutOfBoundsException at headers[i + 1]. A null auth sends the request anonymously
     * and a null body sends none.
     */
    static HttpResponse<String> send( String method, String path, String auth, String body, String... headers ) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder( URI.create( host.url() + path ) )
                        .method( method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( body ) );
        if( auth != null ) {
            builder.header( "Authorization", auth );
        }
        for( int i = 0; i < headers.length; i += 2 ) {
            builder.header( headers[i], headers[i + 1] );
        }
        return CLIENT.send( builder.build(), HttpResponse.BodyHandlers.ofString() );
    }

    @Test
    void listsAccessibleExtensions() throws Exception {
        HttpResponse<String> answer = send( "GET", "api", ADMIN, null );
        assertEquals( 200, answer.statusCode() );
        assertTrue( answer.body().contains( "\"demo\"" ), answer.body() );
        // An anonymous caller sees an empty list, because no extension is accessible without a
        // login.
        assertEquals( "[]", send( "GET", "api", null, null ).body() );
        // An Accept header asking for HTML switches the listing to an HTML page.
        assertTrue( send( "GET", "api", ADMIN, null, "Accept", "text/html" ).headers().firstValue( "Content-Type" ).get().startsWith( "text/html" ) );
    }

    @Test
    void dispatchWithAccessChecks() throws Exception {
        HttpResponse<String> answer = send( "GET", "api/demo/echo/Rest", ADMIN, null );
        assertEquals( 200, answer.statusCode() );
        // "Rest" is a path token beyond the handler name, which echo sends back together with the
        // user.
        assertTrue( answer.body().contains( "\"Rest\"" ) && answer.body().contains( "admin" ), answer.body() );
        // No credentials give 401, while an unknown extension with valid credentials gives 404.
        assertEquals( 401, send( "GET", "api/demo/echo", null, null ).statusCode() );
        assertEquals( 404, send( "GET", "api/nothing/echo", ADMIN, null ).statusCode() );
        // The bearer value matches host.admin.token, so the token logs in like the admin password.
        assertEquals( 200, send( "GET", "api/demo/echo", "Bearer tok", null ).statusCode() );
        assertEquals( 403, send( "GET", "api/demo/echo", basic( "bob:b" ), null ).statusCode() );
        assertEquals( 403, send( "GET", "api/demo/echo", basic( "carol:c" ), null ).statusCode() );
        // A wrong password gives 401 before any permission check can give 403.
        assertEquals( 401, send( "GET", "api/demo/echo", basic( "carol:wrong" ), null ).statusCode() );
        answer = send( "GET", "api/demo/echo", basic( "dave:d" ), null );
        assertTrue( answer.statusCode() == 200 && answer.body().contains( "dave" ), answer.body() );
    }

    /**
     * Builds a Basic header from "user:password", the same way as ADMIN.
     */
    static String basic( String credentials ) {
        return "Basic " + Base64.getEncoder().encodeToString( credentials.getBytes() );
    }

    @Test
    void swaggerDescribesTheExtensions() throws Exception {
        HttpResponse<String> answer = send( "GET", "api/swagger.json", ADMIN, null );
        assertEquals( 200, answer.statusCode() );
        assertTrue( answer.body().contains( "/demo/echo" ), answer.body() );
    }

    @Test
    void swaggerPublicSetting() throws Exception {
        // Swagger is public by default, so an anonymous request sees the demo path.
        assertTrue( send( "GET", "api/swagger.json", null, null ).body().contains( "/demo/echo" ) );
        String off = "{\"webapi.swagger.public.enabled\":\"false\"}";
        // Saving through the host's config endpoint changes the setting for the running host at
        // once.
        assertEquals( 200, send( "POST", "host/config/save?category=category.webapicore", ADMIN, off ).statusCode() );
        try {
            assertFalse( send( "GET", "api/swagger.json", null, null ).body().contains( "/demo/echo" ) );
            // Logged-in callers still get the full description while public access is off.
            assertTrue( send( "GET", "api/swagger.json", ADMIN, null ).body().contains( "/demo/echo" ) );
        } finally {
            // Restored in finally, because the host and its settings are shared with the other
            // tests.
            send( "POST", "host/config/save?category=category.webapicore", ADMIN, "{\"webapi.swagger.public.enabled\":\"true\"}" );
        }
    }

    /** The MCP whitelist is read when the MCP servlet class loads, so a fresh start in its own process checks it */
    @Test
    void mcpToolWhitelistOnAFreshStart() throws Exception {
        Path settings = Files.createTempFile( "webapi-whitelist", ".properties" );
        // Only the tool named in the whitelist may be listed by this separate host.
        Files.writeString( settings, "host.port=0\nhost.admin.password=pw\nwebapi.mcp.tool.whitelist=scim__v2__me__post\n" );
        // Starts Launcher's main in a new JVM with the test's class path and the settings file.
        // Error output is merged so that one reader sees all log lines.
        Process process = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-cp",
                                              System.getProperty( "java.class.path" ), Launcher.class.getName(), settings.toString() )
                        .redirectErrorStream( true ).start();
        try {
            BufferedReader out = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
            String line;
            // Reads lines until the start line appears. If the process ends first, readLine gives
            // null and the loop fails with a NullPointerException.
            while( !(line = out.readLine()).startsWith( "Host started on " ) ) {
                // log lines of the start
            }
            String url = line.substring( "Host started on ".length() ).replaceAll( " .*", "" );
            HttpResponse<String> init = CLIENT.send( HttpRequest.newBuilder( URI.create( url + "mcp" ) ).header( "Authorization", ADMIN )
                            .POST( HttpRequest.BodyPublishers.ofString( "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\"}" ) ).build(),
                                                     HttpResponse.BodyHandlers.ofString() );
            // tools/list must carry the session id that initialize answered with.
            String list = CLIENT.send( HttpRequest.newBuilder( URI.create( url + "mcp" ) ).header( "Authorization", ADMIN )
                            .header( "Mcp-Session-Id", init.headers().firstValue( "Mcp-Session-Id" ).get() )
                            .POST( HttpRequest.BodyPublishers.ofString( "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}" ) ).build(),
                                  HttpResponse.BodyHandlers.ofString() ).body();
            // The whitelisted tool is listed and another tool of the same API is not, so the
            // whitelist filters the list.
            assertTrue( list.contains( "\"scim__v2__me__post\"" ) && !list.contains( "scim__v2__users__post" ), list );
        } finally {
            // Stops the other JVM and removes the settings file even when an assertion failed.
            process.destroy();
            Files.delete( settings );
        }
    }

    @Test
    void mcpSessionToolsAndCall() throws Exception {
        HttpResponse<String> init = send( "POST", "mcp", ADMIN, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{}}",
                                          "Content-Type", "application/json" );
        // orElse(null) lets assertNotNull report the body instead of failing with an empty
        // Optional.
        String session = init.headers().firstValue( "Mcp-Session-Id" ).orElse( null );
        assertNotNull( session, init.body() );
        HttpResponse<String> list = send( "POST", "mcp", ADMIN, "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}", "Content-Type",
                                          "application/json", "Mcp-Session-Id", session );
        assertTrue( list.body().contains( "demo" ), list.body() );
        // The greedy leading ".*" makes the regex pick the last "name" value that contains "demo".
        // When nothing matches, replaceAll returns the whole body unchanged.
        String tool = list.body().replaceAll( "(?s).*\"name\":\"([^\"]*demo[^\"]*)\".*", "$1" );
        HttpResponse<String> call = send( "POST", "mcp", ADMIN,
                                          "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/call\",\"params\":{\"name\":\"" + tool + "\",\"arguments\":{}}}",
                                          "Content-Type", "application/json", "Mcp-Session-Id", session );
        // The tool call runs the echo handler as the admin, whose name appears in the result.
        assertTrue( call.body().contains( "admin" ), call.body() );
        // A request without a session id is refused with 400.
        assertEquals( 400, send( "POST", "mcp", ADMIN, "{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"tools/list\"}" ).statusCode() );
        // An unknown session id gives 404.
        assertEquals( 404, send( "POST", "mcp", ADMIN, "{\"jsonrpc\":\"2.0\",\"id\":5,\"method\":\"tools/list\"}", "Mcp-Session-Id", "nope" ).statusCode() );
    }

    @Test
    void serviceMethods() throws Exception {
        // Service methods are chosen by the "method" query parameter on a POST to "api".
        HttpResponse<String> tree = send( "POST", "api?method=webapicore.helppagetree", ADMIN, null );
        assertTrue( tree.body().contains( "Demo" ), tree.body() );
        // The metadata request names an extension path in its JSON body.
        HttpResponse<String> meta = send( "POST", "api?method=webapicore.requestmetadata", ADMIN, "{\"path\":\"/demo/echo\"}" );
        assertEquals( 200, meta.statusCode(), meta.body() );
    }

    /** A caller's plug-in with an @ApiEndpoint class that the test compile ran through the processor */
    @Test
    void callersAnnotatedEndpoint() throws Exception {
        HttpResponse<String> answer = send( "GET", "api/greetings/World/text", ADMIN, null );
        assertEquals( 200, answer.statusCode(), answer.body() );
        assertTrue( answer.body().contains( "Hello World" ), answer.body() );
        // The annotated endpoint keeps the login check, so an anonymous request gets 401.
        assertEquals( 401, send( "GET", "api/greetings/World/text", null, null ).statusCode() );
        // The path template "{name}" from @ApiEndpoint appears in swagger in place of a concrete
        // name.
        assertTrue( send( "GET", "api/swagger.json", ADMIN, null ).body().contains( "/greetings/{name}" ) );
        // the help page shows the Javadoc that the processor put into the metadata
        assertTrue( send( "POST", "api?method=webapicore.helppage", ADMIN, "{\"path\":\"/greetings/{name}\"}" ).body()
                        .contains( "the greeting of a name" ) );
    }

    /** A data class whose fields carry swagger annotations without an example or a schema */
    static class Person {
        /**
         * Marked required and described, but with no example.
         */
        @io.swagger.v3.oas.annotations.media.Schema( required = true, description = "The id" )
        GUID     id;

        /**
         * Has no annotation; its type alone decides the schema type.
         */
        short    age;

        /**
         * A parameter annotation without a schema, used by the converter check.
         */
        @Parameter( name = "q" )
        String   query;
    }

    @Test
    void swaggerSchemaOfAnnotatedFields() throws Exception {
        // Generated schemas are collected into this Components object and read back by name.
        Components components = new Components();
        SchemaGenerator.create( components ).toSchema( Person.class );
        // Schemas are stored under the sanitized form of the class name.
        Schema<?> person = components.getSchemas().get( SchemaGenerator.sanitizeName( Person.class.getName() ) );
        assertEquals( List.of( "id" ), person.getRequired() );
        // An example is present although the annotation gives none.
        assertNotNull( ((Schema<?>)person.getProperties().get( "id" )).getExample() );
        assertEquals( "integer", ((Schema<?>)person.getProperties().get( "age" )).getType() );
        Parameter query = Person.class.getDeclaredField( "query" ).getAnnotation( Parameter.class );
        // Converting a parameter annotation without a schema yields no schema.
        assertNull( SwaggerAnnotationConverter.of( components ).convertParameter( query ).getSchema() );
    }

    @Test
    void pathTokensAndHandlerPaths() {
        // The leading slash yields no empty first token.
        assertEquals( List.of( "demo", "echo", "x" ), PathTokenizer.convertPathToTokens( "/demo/echo/x" ) );
        RequestHandlerBase<Void, Map<String, Object>> dashed = echo( "my-handler" );
        assertEquals( "my-handler", dashed.getName() );
        // A handler name containing a slash is rejected when the handler is created.
        assertThrows( IllegalArgumentException.class, () -> echo( "a/b" ) );
    }
}
