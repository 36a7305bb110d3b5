package com.inet.stub.services;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import jakarta.servlet.MultipartConfigElement;

/**
 * Stand-in for the outside services the plug-ins talk to (not part of the plug-ins): one small HTTP server on 127.0.0.1 that
 * serves each protocol on its own paths. Usage: OutsideServices PORT
 */
public class OutsideServices {

    /** The bearer token that the chat server stand-in accepts. */
    public static final String COWORK_TOKEN = "cowork-token";

    public static void main( String[] args ) throws Exception {
        Server server = start( args.length > 0 ? Integer.parseInt( args[0] ) : 0 );
        System.out.println( "Outside services on http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/" );
        server.join();
    }

    /**
     * Starts the stand-in in this process.
     * @param port the port; 0 for any free port
     * @return the started server
     * @throws Exception if it fails to start
     */
    public static Server start( int port ) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( "127.0.0.1" );
        connector.setPort( port );
        server.addConnector( connector );
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath( "/" );
        // chat server REST API
        add( context, new CoWorkServerStandIn( COWORK_TOKEN ), "/api/cowork/*" );
        // DeepL
        add( context, new DeepLStandIn(), "/v2/translate" );
        // LLM providers
        add( context, new ChatCompletionsStandIn(), "/v1/chat/completions" );
        add( context, new ChatCompletionsStandIn(), "/openai/deployments/*" );
        add( context, new ChatCompletionsStandIn( false ), "/local/*" );
        add( context, new ClaudeMessagesHandler(), "/v1/messages" );
        add( context, new ModelListHandler(), "/v1/models" );
        GeminiHandler gemini = new GeminiHandler();
        add( context, gemini, "/v1beta/models/*" );
        add( context, gemini, "/upload/v1beta/files" );
        add( context, new TypeSafeHandler(), "/v1/systemone" );

        // operative sidecar
        add( context, new OperativeSidecarStandIn( "operative-token" ), "/operative/*" );

        // end of services
        server.setHandler( context );
        server.start();
        return server;
    }

    /** @return the port of a started stand-in */
    public static int port( Server server ) {
        return ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }

    private static void add( ServletContextHandler context, jakarta.servlet.Servlet servlet, String pathSpec ) {
        ServletHolder holder = new ServletHolder( servlet );
        holder.getRegistration().setMultipartConfig( new MultipartConfigElement( System.getProperty( "java.io.tmpdir" ) ) );
        context.addServlet( holder, pathSpec );
    }
}
