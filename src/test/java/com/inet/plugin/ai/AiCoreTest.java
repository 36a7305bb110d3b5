/*
 * Starts a local outside-services server and the plug-in host once for all tests, and sets each
 * service URL system property to that server's address. The host is configured with nine
 * providers, each with a different type key. Tests drive communicators directly through
 * AIProviderManager, call the host's config endpoints over HTTP through post, and call the
 * content-size handler with no network at all. The static fields are set in start before any test
 * and released in stop. One test swaps the stored provider list and restores it in a finally
 * block, so later tests still see all nine entries.
 */
package com.inet.plugin.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.lib.util.Encryption;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ContentSizeExceededHandler;
import com.inet.plugin.ai.api.ContentSizeExceededStrategy;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.api.ConversationStepType;
import com.inet.plugin.ai.server.provider.chatgpt.ChatGptCommunicator;
import com.inet.plugin.ai.structure.AIConnectionStoreImpl;
import com.inet.plugin.ai.structure.provider.OllamaProviderType;
import com.inet.stub.Launcher;
import com.inet.stub.services.ChatCompletionsStandIn;
import com.inet.stub.services.OutsideServices;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/** Jobs of the AI plug-in, started as the launcher starts it, against the LLM stand-ins. */
public class AiCoreTest {

    /**
     * One client shared by post for every call to the host.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Outside-services server started on port 0, so the system picks a free port;
     * OutsideServices.port reads it back.
     */
    private static Server services;

    /**
     * The launched plug-in host; post puts its url() in front of every path.
     */
    private static Launcher.Host host;

    private static String base;

    /** One provider of each type, the first is the default. */
    private static List<Map<String, String>> providers;

    /**
     * The order matters: base needs the running server's port, and the system properties are set
     * before Launcher.start, so they are in place when the host starts.
     */
    @BeforeAll
    static void start() throws Exception {
        services = OutsideServices.start( 0 );
        base = "http://127.0.0.1:" + OutsideServices.port( services );
        // Five service names each get the property "ai.<name>.url" set to base.
        for( String service : List.of( "openai", "claude", "gemini", "deepseek", "mistral" ) ) {
            System.setProperty( "ai." + service + ".url", base );
        }
        // The first entry, "GPT", is the default provider checked later, and the empty-name lookup
        // returns it. Index 8, "Custom", is copied by providerSettingsPage, so the order of this
        // list matters. Gemini, Ollama, Llama cpp, Azure and Custom also get explicit URL settings
        // built from base.
        providers = List.of( provider( "GPT", "GPT", "apikey", "k", "gptmodel", "gpt-4o" ), //
                             provider( "Claude", "Claude", "apikey", "k", "gptmodel", "claude-sonnet-4-5" ), //
                             provider( "Gemini", "Gemini", "apikey", "k", "gptmodel", "gemini-2.5-flash", "geminiURL", base + "/v1beta/models/" ), //
                             provider( "Ollama", "Ollama", "ollamaURL", base + "/local", "ollamaModel", "mistral" ), //
                             provider( "Llama cpp", "Llama.cpp", "llamaCppURL", base + "/local/v1/chat/completions" ), //
                             provider( "Mistral", "Mistral AI", "apikey", "k", "gptmodel", "mistral-small" ), //
                             provider( "DeepSeek", "DeepSeek", "apikey", "k", "gptmodel", "deepseek-chat" ), //
                             provider( "Azure", "Azure OpenAI", "apikey", "k", "azureEndpoint", base, "azureDeployment", "gpt4", "azureApiVersion", "2024-06-01" ),
                             provider( "Custom", "Custom", "customapikey", "k", "custom_model", "c", "customURL", base + "/v1/chat/completions" ) );
        // The whole list is serialized to JSON and handed to the host as the single setting
        // "ai.providers".
        host = Launcher.start( Map.of( "ai.providers", new Json().toJson( providers ) ) );
    }

    @AfterAll
    static void stop() throws Exception {
        // Closed in the reverse order of start: the host first, then the services it talks to.
        host.close();
        services.stop();
    }

    /**
     * Builds one provider's settings: displayname, key (the type name) and maxContentSize "0",
     * then the pairs in values as key, value. For example, ("O", "Ollama", "ollamaURL", u) gives
     * those three entries plus ollamaURL=u. An odd count of values throws
     * ArrayIndexOutOfBoundsException at values[i + 1]. A repeated key overwrites the earlier one.
     */
    private static Map<String, String> provider( String name, String type, String... values ) {
        // Map.of fixes no iteration order, so only the added pairs are guaranteed to follow these
        // three in insertion order.
        Map<String, String> provider = new LinkedHashMap<>( Map.of( "displayname", name, "key", type, "maxContentSize", "0" ) );
        for( int i = 0; i < values.length; i += 2 ) {
            provider.put( values[i], values[i + 1] );
        }
        return provider;
    }

    /** A tool that reports the weather of a city. */
    static final AITool WEATHER = new AITool() {

        @Override
        public String getName() {
            return "weather";
        }

        @Override
        public String getDescription() {
            return "The weather of a city";
        }

        @Override
        public List<ParameterDescription> getRequiredParameters() {
            return List.of( new ParameterDescription( "city", "the city", ParameterType.string ) );
        }

        @Override
        public List<ParameterDescription> getOptionalParameters() {
            return List.of();
        }

        @Override
        public Object call( Map<String, Object> parameters ) {
            // A missing "city" entry gives "sunny in null", because string concatenation turns
            // null into "null".
            return "sunny in " + parameters.get( "city" );
        }
    };

    /** Runs a request and waits for the answer; the stream chunks are joined by "|". */
    static AIResponse run( Communicator communicator, AIRequest request, StringBuilder chunks ) throws Exception {
        // Completed by the wrapped request's callback, so the asynchronous answer can be awaited
        // here.
        CompletableFuture<AIResponse> answer = new CompletableFuture<>();
        // Copies category, text and tools, but puts answer::complete in place of the caller's
        // callback and passes null history. That is why the callback from request can be a no-op.
        AIRequest wrapped = new AIRequest( request.getCategory(), request.getUserText(), answer::complete, null, request.getToolsToUse() );
        // The streaming flag and the stream handler are not constructor arguments, so they are
        // copied over after construction.
        wrapped.setStreaming( request.isStreaming() );
        // Each chunk is written with a leading '|'. Two chunks "echo:" and " hello" become
        // "|echo:| hello". The builder belongs to the caller and keeps growing across calls.
        wrapped.setStreamHandler( chunk -> chunks.append( '|' ).append( chunk.getText() ) );
        communicator.runRequest( wrapped );
        // If no answer arrives within 20 seconds, get throws TimeoutException and the test fails.
        return answer.get( 20, TimeUnit.SECONDS );
    }

    /**
     * With no tool, the tools list is null rather than empty. The callback does nothing because
     * run replaces it.
     */
    static AIRequest request( String text, boolean streaming, AITool tool ) {
        AIRequest request = new AIRequest( "test", text, response -> {}, null, tool == null ? null : List.of( tool ) );
        request.setStreaming( streaming );
        return request;
    }

    /** A request to each provider type: plain, streaming, and with a tool call answered and continued. */
    @Test
    void requestToEachProviderType() throws Exception {
        AIProviderManager manager = AIProviderManager.getInstance();
        // Communicators are looked up by display name, so each entry is checked through its own
        // type.
        for( Map<String, String> provider : providers ) {
            String name = provider.get( "displayname" );
            Communicator communicator = manager.getCommunicator( name );
            StringBuilder chunks = new StringBuilder();
            // The display name is the assertion message, so a failure names the provider.
            assertEquals( "echo: hello", run( communicator, request( "hello", false, null ), chunks ).getResponseText(), name );
            // A non-streaming call must produce no chunks. The same builder is reused for the
            // streaming call, so it has to be empty at this point.
            assertEquals( "", chunks.toString(), name );

            // The reply is the same as the plain call, but it arrives in two chunks through the
            // stream handler.
            AIResponse streamed = run( communicator, request( "hello", true, null ), chunks );
            assertEquals( "echo: hello", streamed.getResponseText(), name );
            assertEquals( "|echo:| hello", chunks.toString(), name );

            // A fresh builder keeps the tool run's chunks away from the assertions above.
            AIResponse tool = run( communicator, request( "weather in Paris", true, WEATHER ), new StringBuilder() );
            // The tool's string result comes back in JSON quotes inside the final answer.
            assertEquals( "tool result: \"sunny in weather in Paris\"", tool.getResponseText(), name );
            List<ConversationStepType> steps = tool.getHistory().stream().map( ConversationStep::getStepType ).toList();
            // The history holds four steps: the user text, the assistant's tool call, the tool's
            // result, and the assistant's final answer.
            assertEquals( List.of( ConversationStepType.user, ConversationStepType.assistant, ConversationStepType.tool, ConversationStepType.assistant ), steps, name );
        }
        // the default provider is the first entry
        assertInstanceOf( ChatGptCommunicator.class, manager.resolveCommunicator( AIProviderManager.DEFAULT_PROVIDER ) );

        // Gemini's resource upload: the answer refers to the uploaded file
        Communicator gemini = manager.getCommunicator( "Gemini" );
        // Only Gemini is checked for upload support.
        assertTrue( gemini.isUploadSupported() );
        // The returned id is what the request below refers to in setResourceIds.
        String file = gemini.uploadResource( new ByteArrayInputStream( "the content".getBytes( StandardCharsets.UTF_8 ) ), "a.txt", "text/plain" );
        CompletableFuture<AIResponse> answer = new CompletableFuture<>();
        AIRequest upload = new AIRequest( "test", "summarize", answer::complete, null, null );
        upload.setResourceIds( List.of( file ) );
        gemini.runRequest( upload );
        // The answer holds both the file name and its content, which shows the uploaded file went
        // with the prompt.
        assertEquals( "echo: summarize [a.txt: the content]", answer.get( 20, TimeUnit.SECONDS ).getResponseText() );
    }

    static String post( String path, Object body ) throws Exception {
        // A fixed Basic Authorization header is sent on every call. The body is serialized with
        // Json.
        HttpRequest request = HttpRequest.newBuilder( URI.create( host.url() + path ) ).header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( "admin:admin".getBytes() ) )
                                         .POST( HttpRequest.BodyPublishers.ofString( new Json().toJson( body ) ) ).build();
        // Returns the body whatever the status code is; the callers look only at its content.
        return CLIENT.send( request, HttpResponse.BodyHandlers.ofString() ).body();
    }

    /** The provider settings page: validation, model lists, check connection and saving. */
    @Test
    void providerSettingsPage() throws Exception {
        // a new GPT entry without a model, a name that is taken and a negative size
        String messages = post( "host/config/validate?category=ai-provider.action",
                                Map.of( "key", "GPT", "newlyCreated", "true", "displayname", "Claude", "gptmodel", "", "maxContentSize", "-1" ) );
        // Each invalid field (empty model, taken display name, negative size) shows up as a
        // message whose key is that field name; this is checked by substring in the raw JSON.
        assertTrue( messages.contains( "\"key\":\"gptmodel\"" ), messages );
        assertTrue( messages.contains( "\"key\":\"displayname\"" ), messages );
        assertTrue( messages.contains( "\"key\":\"maxContentSize\"" ), messages );

        // model lists of the services, filtered
        assertEquals( "[\"gpt-5-mini\",\"gpt-4o\"]", keys( post( "host/config/selectvalues?key=gptmodel", Map.of( "key", "GPT", "apikey", "k" ) ) ) );
        // keys reduces each returned entry to its key. The comparison is of JSON strings, so the
        // order of the models matters too.
        assertEquals( "[\"claude-sonnet-4-5\",\"claude-haiku-4-5-20251001\"]",
                      keys( post( "host/config/selectvalues?key=gptmodel", Map.of( "key", "Claude", "apikey", "k" ) ) ) );
        assertEquals( "[\"gemini-2.5-pro\",\"gemini-2.5-flash\"]", keys( post( "host/config/selectvalues?key=gptmodel", Map.of( "key", "Gemini", "apikey", "k" ) ) ) );

        // check connection: streaming with the forced tool connection_test
        Map<String, String> custom = new HashMap<>( providers.get( 8 ) );
        // The Custom entry is copied into a HashMap, so the URL change below does not touch the
        // shared providers list.
        String connected = post( "host/config/action?key=ACTION_CHECK_CONNECTION", custom );
        assertTrue( connected.contains( "\"type\":\"Valid\"" ) && connected.contains( "ai.connected" ), connected );
        // Binding port 0 picks a free port, and try-with-resources closes it right away. The URL
        // then points at a port with no listener, so the connection fails.
        try( ServerSocket closed = new ServerSocket( 0 ) ) {
            custom.put( "customURL", "http://127.0.0.1:" + closed.getLocalPort() + "/v1/chat/completions" );
        }
        String failed = post( "host/config/action?key=ACTION_CHECK_CONNECTION", custom );
        assertTrue( failed.contains( "\"type\":\"Invalid\"" ) && failed.contains( "ai.notconnection" ), failed );

        // saving stores the API key encrypted
        List<Map<String, String>> stored = new ArrayList<>( providers );
        // Saves all nine providers as one JSON value. The key "k" is sent in plain text.
        post( "host/config/save?category=category.ai.providers", Map.of( "ai.providers", new Json().toJson( stored ) ) );
        String saved = ConfigurationManager.getInstance().getCurrent().get( "ai.providers" );
        // Expects the exact output of Encryption.encrypt("k") in the stored JSON, so this relies
        // on encrypt giving the same text each time.
        assertTrue( saved.contains( "\"apikey\":\"" + Encryption.encrypt( "k" ) + "\"" ), saved );
    }

    /** @return the keys of the LocalizedKey list in the JSON */
    static String keys( String json ) {
        // Each list entry is a map; only its "key" value is kept, and the result is serialized
        // again for string comparison.
        List<?> list = new Json().fromJson( json, List.class );
        return new Json().toJson( list.stream().map( entry -> ((Map<?, ?>)entry).get( "key" ) ).toList() );
    }

    @Test
    void providerLookupByName() {
        // A new store that reads the current configuration of the host started in start.
        AIConnectionStoreImpl store = new AIConnectionStoreImpl();
        // case and space/hyphen are ignored; an empty name is the first entry
        assertEquals( "Llama cpp", store.getAIProviderProps( "llama-CPP" ).get( "displayname" ) );
        assertEquals( "GPT", store.getAIProviderProps( "" ).get( "displayname" ) );
        assertThrows( IllegalStateException.class, () -> store.getAIProviderProps( "unknown" ) );
        // with no provider configured the lookup throws IllegalStateException too
        String stored = ConfigurationManager.getInstance().getCurrent().get( "ai.providers" );
        // Emptying the list is the only way to reach the no-provider case; the finally block
        // restores it.
        ConfigurationManager.getInstance().getCurrent().put( "ai.providers", "[]" );
        try {
            assertThrows( IllegalStateException.class, () -> store.getAIProviderProps( "" ) );
        } finally {
            // Without this restore, later tests would find no providers.
            ConfigurationManager.getInstance().getCurrent().put( "ai.providers", stored );
        }
        // the manager matches the display name exactly
        assertNull( AIProviderManager.getInstance().getCommunicator( "deepseek" ) );
        // getAIProvider gives the type of the entry; its name, "Mistral AI", is the type key and
        // not the display name.
        assertEquals( "Mistral AI", store.getAIProvider( store.getAIProviderProps( "Mistral" ) ).getName() );
    }

    @Test
    void ollamaSendsTheToken() throws Exception {
        // a local server that records the Authorization header of each request
        List<String> authorizations = new CopyOnWriteArrayList<>();
        // A separate server on port 0, so the recorded headers come only from this test's
        // requests.
        Server local = new Server( new InetSocketAddress( "127.0.0.1", 0 ) );
        ServletContextHandler context = new ServletContextHandler();
        // The subclass records the header and then hands the request to the normal handling, so
        // the reply is unchanged.
        context.addServlet( new ServletHolder( new ChatCompletionsStandIn( false ) {

            @Override
            protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
                // getHeader returns null when the header is absent, so a request with no token
                // would add null to the list.
                authorizations.add( req.getHeader( "Authorization" ) );
                super.service( req, resp );
            }
        } ), "/*" );
        local.setHandler( context );
        local.start();
        try {
            Map<String, String> settings = provider( "O", "Ollama", "ollamaURL", "http://127.0.0.1:" + OutsideServices.port( local ) + "/", "ollamaModel", "mistral",
                                                     "oauthToken", "token" );
            // Built directly from the type with these settings; the manager and the stored
            // configuration are not involved.
            Communicator ollama = new OllamaProviderType().createCommunicator( settings );
            assertEquals( "echo: hi", run( ollama, request( "hi", false, null ), new StringBuilder() ).getResponseText() );
            // Exactly one request was made, and it carried the OAuth token as a bearer token.
            assertEquals( List.of( "Bearer token" ), authorizations );
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            local.stop();
        }
    }

    @Test
    void contentSizeStrategies() {
        // each step 11 tokens; the limit keeps three
        String text = "x".repeat( 40 );
        for( ContentSizeExceededStrategy strategy : ContentSizeExceededStrategy.values() ) {
            List<ConversationStep> history = new ArrayList<>();
            for( String name : List.of( "a", "b", "c", "d" ) ) {
                // Four history steps, a to d; the request text "e" makes a fifth.
                history.add( new ConversationStep( name + text, ConversationStepType.user ) );
            }
            AIRequest request = new AIRequest( "test", "e" + text, response -> {}, history, null );
            request.setContentSizeExceededStrategy( strategy );
            // With 11 tokens per step, a limit of 35 fits three steps (33) but not four (44). Only
            // the first letters are compared.
            List<String> kept = ContentSizeExceededHandler.getConversationForProvider( request, 35 ).stream().map( step -> step.getText().substring( 0, 1 ) ).toList();
            // The switch lists every constant, so a new strategy will not compile until its
            // expected result is added. SEND_ANYWAY keeps all five steps. TRUNCATE_FROM_BEGINNING
            // drops the oldest. TRUNCATE_FROM_END drops the newest, including the request text.
            // TRUNCATE_FROM_CENTER keeps both ends.
            List<String> expected = switch( strategy ) {
                case SEND_ANYWAY -> List.of( "a", "b", "c", "d", "e" );
                case TRUNCATE_FROM_BEGINNING -> List.of( "c", "d", "e" );
                case TRUNCATE_FROM_END -> List.of( "a", "b", "c" );
                case TRUNCATE_FROM_CENTER -> List.of( "a", "b", "e" );
            };
            assertEquals( expected, kept, strategy.name() );
        }
        // the system prompt is sent beside the steps and takes its share of the limit
        List<ConversationStep> history = new ArrayList<>( List.of( new ConversationStep( "a" + text, ConversationStepType.user ), new ConversationStep( "b" + text, ConversationStepType.user ) ) );
        // Two history steps plus the request text, three steps of 11 tokens each.
        AIRequest request = new AIRequest( "test", "e" + text, response -> {}, history, null );
        // The system prompt is also 41 characters, 11 tokens. That leaves 24 of the 35 for steps:
        // two steps (22) fit, so the oldest step, "a", is dropped.
        request.setSystemPrompt( "s" + text );
        request.setContentSizeExceededStrategy( ContentSizeExceededStrategy.TRUNCATE_FROM_BEGINNING );
        assertEquals( List.of( "b", "e" ), ContentSizeExceededHandler.getConversationForProvider( request, 35 ).stream().map( step -> step.getText().substring( 0, 1 ) ).toList() );
    }
}
