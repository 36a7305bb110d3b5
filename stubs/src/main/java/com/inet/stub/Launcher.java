package com.inet.stub;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigurationManager;
import com.inet.http.error.ServletErrorHandler;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Stand-in for the host server (not part of the plug-ins): the start. It reads a settings file (key=value), puts every key
 * that does not start with "host." into the configuration, marks the host plug-ins it stands in for as loaded, creates every
 * plug-in class of the build, calls registerExtension, registerHelp and init, and serves the registered PluginServlets and
 * the host's own actions (/host, see HostServlet) on 127.0.0.1 through embedded Jetty.
 * <p>
 * Settings of the host: host.port (0 = any free port), host.admin.user, host.admin.password, host.admin.token, and
 * host.property.NAME, which sets the JVM system property NAME (the URLs of outside services that the code names), and
 * host.user.NAME=password with host.user.NAME.permissions=perm1,perm2: a plain account that logs in by HTTP Basic and holds
 * those permissions (none without the line), and host.plugins=class1,class2: plug-in classes of callers, loaded after those
 * of the build.
 */
public class Launcher {

    /** The host plug-ins this stand-in plays. */
    static final List<String> HOST_PLUGINS = List.of( "configuration", "cowork", "taskplanner", "taskplanner.helpdesk", "helpdesk", "reporting",
                                                      "statistics", "theme", "remotegui", "setupwizard", "translations", "help", "webapi.core" );

    /** The plug-in classes of the build, in the order they are loaded. */
    static final List<String> PLUGIN_CLASSES = List.of(
        // 014/016: web API core
        "com.inet.plugin.webapi.WebAPICoreServerPlugin",

        // 013: task planner chat message
        "com.inet.plugin.taskplanner.cowork.TaskPlannerCoWorkMessageServerPlugin",
        // 011: DeepL
        "com.inet.plugin.deepl.DeepLServerPlugin",
        // 010: chat completion
        "com.inet.plugin.chatgpt.ChatGPTServerPlugin",
        // 012: SCIM
        "com.inet.plugin.scim.SCIMServerPlugin",

        // 002/005: AI
        "com.inet.plugin.ai.AIServerPlugin",

        // 009: AI operative
        "com.inet.plugin.ai.operative.AIOperativeServerPlugin",

        // end of plug-in classes
        "" ).stream().filter( name -> !name.isEmpty() ).toList();

    /** A started host. */
    public record Host( Server server, int port, UserAccount admin, List<ServerPlugin> plugins ) implements AutoCloseable {

        /** @return the base URL, ending with '/' */
        public String url() {
            return "http://127.0.0.1:" + port + "/";
        }

        @Override
        public void close() throws Exception {
            server.stop();
        }
    }

    public static void main( String[] args ) throws Exception {
        Host host = start( Path.of( args.length > 0 ? args[0] : "example/host.properties" ) );
        System.out.println( "Host started on " + host.url() + " with " + host.plugins().size() + " plug-ins" );
        host.server().join();
    }

    public static Host start( Path settingsFile ) throws Exception {
        Properties settings = new Properties();
        try( Reader reader = Files.newBufferedReader( settingsFile, StandardCharsets.UTF_8 ) ) {
            settings.load( reader );
        }
        Map<String, String> map = new HashMap<>();
        settings.stringPropertyNames().forEach( key -> map.put( key, settings.getProperty( key ) ) );
        return start( map );
    }

    /**
     * Starts the host in this process with fresh configuration and registry.
     * @param settings the host's settings and the configuration values
     * @return the started host
     * @throws Exception if a plug-in or the server fails to start
     */
    public static Host start( Map<String, String> settings ) throws Exception {
        settings.forEach( ( key, value ) -> {
            if( key.startsWith( "host.property." ) ) {
                System.setProperty( key.substring( "host.property.".length() ), value );
            }
        } );
        ServerPluginManager.reset();
        ConfigurationManager.reset();
        Map<String, String> config = new HashMap<>( settings );
        config.keySet().removeIf( key -> key.startsWith( "host." ) );
        ConfigurationManager.getInstance().getCurrent().putAll( config );

        UserAccount admin = new UserAccount( GUID.generateFor( "admin" ), settings.getOrDefault( "host.admin.user", "admin" ), Set.of( "*" ) );
        UserManager.getInstance().addUserAccount( admin );

        ServerPluginManager spm = ServerPluginManager.getInstance();
        HOST_PLUGINS.forEach( spm::setPluginLoaded );
        spm.register( HelpAdminBackdoor.class, new HelpAdminBackdoor() );
        com.inet.helpdesk.core.ticketmanager.TicketManager.registerHostExtensions( spm );
        com.inet.taskplanner.server.api.TaskPlanner.registerHostExtensions( spm );
        List<ServerPlugin> plugins = new ArrayList<>();
        List<String> pluginClasses = new ArrayList<>( PLUGIN_CLASSES );
        if( settings.containsKey( "host.plugins" ) ) {
            pluginClasses.addAll( List.of( settings.get( "host.plugins" ).trim().split( "\\s*,\\s*" ) ) );
        }
        for( String className : pluginClasses ) {
            ServerPlugin plugin = (ServerPlugin)Class.forName( className ).getDeclaredConstructor().newInstance();
            plugins.add( plugin );
            spm.setPluginLoaded( plugin );
        }
        UserManager.getInstance().setCurrentUserAccount( admin );
        try {
            plugins.forEach( plugin -> plugin.registerExtension( spm ) );
            HelpProviderContainer help = new HelpProviderContainer();
            spm.register( HelpProviderContainer.class, help );
            plugins.forEach( plugin -> plugin.registerHelp( help ) );
            plugins.forEach( plugin -> plugin.init( spm ) );
        } finally {
            UserManager.getInstance().setCurrentUserAccount( null );
        }

        Server server = new Server();
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( "127.0.0.1" );
        connector.setPort( Integer.parseInt( settings.getOrDefault( "host.port", "0" ) ) );
        server.addConnector( connector );
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath( "/" );
        context.addFilter( new FilterHolder( loginFilter( admin, settings ) ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
        context.addServlet( new ServletHolder( new HostServlet( admin ) ), "/host/*" );
        for( PluginServlet servlet : spm.get( PluginServlet.class ) ) {
            ServletHolder holder = new ServletHolder( new HttpServlet() {
                @Override
                protected void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
                    try {
                        servlet.service( req, resp );
                    } catch( Throwable th ) {
                        ServletErrorHandler.handle( req, resp, th );
                    }
                }
            } );
            holder.getRegistration().setMultipartConfig( new MultipartConfigElement( System.getProperty( "java.io.tmpdir" ) ) );
            context.addServlet( holder, servlet.getPathSpec() + "/*" );
        }
        server.setHandler( context );
        server.start();
        int port = connector.getLocalPort();
        SessionStore.setRootURL( "http://127.0.0.1:" + port + "/" );
        return new Host( server, port, admin, plugins );
    }

    /** Logs in the admin by HTTP Basic or Bearer token and the plain accounts (host.user.NAME) by HTTP Basic; any other caller is the Guest. */
    private static Filter loginFilter( UserAccount admin, Map<String, String> settings ) {
        LoginManager.setAdmin( admin, settings.getOrDefault( "host.admin.user", "admin" ), settings.getOrDefault( "host.admin.password", "admin" ),
                               settings.get( "host.admin.token" ) );
        settings.forEach( ( key, password ) -> {
            if( key.startsWith( "host.user." ) && !key.endsWith( ".permissions" ) ) {
                String name = key.substring( "host.user.".length() );
                String permissions = settings.getOrDefault( key + ".permissions", "" ).trim();
                UserAccount user = new UserAccount( GUID.generateFor( name ), name,
                                                    permissions.isEmpty() ? Set.of() : Set.copyOf( List.of( permissions.split( "\\s*,\\s*" ) ) ) );
                UserManager.getInstance().addUserAccount( user );
                LoginManager.addUser( user, name, password );
            }
        } );
        return ( request, response, chain ) -> {
            UserManager.getInstance().setCurrentUserAccount( null );
            LoginProcessor.setCurrent( null );
            LoginManager.initHttpRequest( (HttpServletRequest)request, (HttpServletResponse)response );
            SessionStore.setHttpServletRequest( (HttpServletRequest)request );
            try {
                chain.doFilter( request, response );
            } finally {
                UserManager.getInstance().setCurrentUserAccount( null );
                LoginProcessor.setCurrent( null );
                SessionStore.setHttpServletRequest( null );
            }
        };
    }
}
