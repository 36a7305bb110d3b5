/*
 * Server plugin entry point of the Web API core. registerHelp adds two help providers, hooks up
 * the help integration when running under the servlet API, and calls
 * ApiEndpointBootstrap.register. Under the servlet API, registerExtension registers either the
 * remote-gui setup or WebApiServlet2, then the MCP servlet, and in debug mode a session listener.
 * init first rebuilds the ApiEndpointRegistry from all ApiEndpointRegistration extensions and then
 * queues the help page content patcher. Outside the servlet API, registerExtension registers
 * nothing and init only rebuilds the registry.
 */
package com.inet.plugin.webapi;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.classloader.I18nMessages;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.SessionStore;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;
import com.inet.plugin.webapi.api.mcp.WebAPICoreMCPServlet;
import com.inet.plugin.webapi.server.WebApiServlet2;
import com.inet.plugin.webapi.server.annotation.ApiEndpointBootstrap;
import com.inet.plugin.webapi.server.annotation.ApiEndpointRegistry;
import com.inet.usersandgroups.UsersAndGroups;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import javax.annotation.Nonnull;

/**
 * The ServerPlugin of the Web API core.
 */
@PluginInfo(id = "webapi.core", version = "26.10.216", //
             dependencies = "", //
             optionalDependencies = "help;remotegui;theme", //
             packages = "com.inet.plugin.webapi.api;io.swagger.v3.oas.annotations", //
             group = "interfaces;webapi", //
             flags = "optional", //
             internal = "swagger-annotations.jar;swagger-models.jar;jsoup.jar", //
             icon = "com/inet/plugin/webapi/client/web_api_48.png"//
)
public class WebAPICoreServerPlugin implements ServerPlugin
{

    /**
     * Permission to use the Web API
     */
    public static final Permission PERMISSION_WEBAPI = SystemPermissionManager.add("webapi.core", "administration", null, 7790, true, WebAPICoreServerPlugin.class);

    /**
     * {@link I18nMessages} for this server plugin
     */
    public static final I18nMessages MSG =new I18nMessages("com.inet.plugin.webapi.client.i18n.LanguageResources", WebAPICoreServerPlugin.class);

    /**
     * {@link I18nMessages} for the webapi config structure
     */
    public static final I18nMessages STRUCTURE = new I18nMessages("com.inet.plugin.webapi.structure.i18n.ConfigStructure", WebAPICoreServerPlugin.class);
    
    /** Logger for other WebAPICoreServerPlugin-classes. */
    public static final Logger LOGGER = LogManager.getLogger( "Web API" );

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // The base class check, which is tied to PERMISSION_WEBAPI, runs first. The overriding
        // isVisible can only narrow that result and never show a page the base check hides.
        helpProviderContainer.add( new HelpProviderImpl( "webapi.core", 9202, PERMISSION_WEBAPI )
        {

            @Override
            public boolean isVisible( @Nonnull HelpPage helpPage )
            {
                boolean add =super.isVisible( helpPage );
                if( !add )
                {
                    return add;
                }
                // For pages that pass the base check, webapi.core.searchtags is always hidden.
                // usersandgroups.permissions additionally needs the users-and-groups manager admin
                // permission. Every other key stays visible.
                switch( helpPage.getKey() )
                {
                    case "webapi.core.searchtags":
                        return false;
                    case "usersandgroups.permissions":
                        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
                    default :
                        return true;
                }
            }
        }, new String[0] );
        
        // A second provider covers configuration help gated by Permission.CONFIGURATION. The empty
        // anonymous subclass adds no overrides.
        helpProviderContainer.add( new HelpProviderImpl( "configuration", 9997, new Permission[] { Permission.CONFIGURATION } )
        {
        }, new String[0] );
        
        ServerPluginManager manager = ServerPluginManager.getInstance();

        // HelpIntegration is created only under the servlet API and only through runIfPluginLoaded
        // for "help". The endpoint bootstrap registration below runs in both cases.
        if( ServerPluginManager.IS_SERVLET_API )
        {
            manager.runIfPluginLoaded( "help", () -> new HelpIntegration( WebAPICoreServerPlugin.this ) );
        }
        ApiEndpointBootstrap.register( manager );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        if( !ServerPluginManager.IS_SERVLET_API )
        {
            return;
        }

        // With remotegui loaded, RemoteGuiRegistration registers its own WebApiServlet. Otherwise
        // the shared WebApiServlet2 instance is registered directly, so this branch registers one
        // of the two.
        if( manager.isPluginLoaded( "remotegui" ) )
        {
            new RemoteGuiRegistration( this, manager ).execute();
        }
        else
        {
            manager.register( PluginServlet.class, WebApiServlet2.getInstance() );
        }
        
        // MCP API
        manager.register( PluginServlet.class, WebAPICoreMCPServlet.getInstance() );
        
        // In debug mode, an exception with stack trace is logged when a session is created for a
        // servlet path of /api or below /api/. It is logged only if there is no current login
        // processor or its login source is a token source.
        if( ServerPluginManager.DEBUG )
        {
            manager.register( HttpSessionListener.class, new HttpSessionListener()
            {
                @Override
                public void sessionCreated( HttpSessionEvent se )
                {
                    HttpServletRequest request = SessionStore.getHttpServletRequest();
                    // Without a current request the path is treated as empty, so no check runs and
                    // nothing is logged.
                    String servletPath = request == null ? "" : request.getServletPath();
                    if( servletPath.startsWith( "/api/" ) || servletPath.equals( "/api" ) )
                    {
                        LoginProcessor current = LoginProcessor.getCurrent();
                        if( current == null || LoginManager.isTokenLoginSource( current.getLoginSource() ) )
                        {
                            LOGGER.error(new Exception("Session created from webapi"));
                        }
                    }
                }
            } );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager manager )
    {
        // The rebuild happens before the servlet API check, so the registry is refreshed even when
        // the servlet parts are skipped.
        ApiEndpointRegistry.rebuild( manager.get( ApiEndpointRegistration.class ) );

        if( !ServerPluginManager.IS_SERVLET_API )
        {
            return;
        }
        // Runs only under the servlet API and through runIfPluginLoaded for "help". It sets the
        // help page content patcher on WebApiServlet2.
        ServerPluginManager.getInstance().runIfPluginLoaded( "help", () -> new HelpPageContentRegistration( WebAPICoreServerPlugin.this, manager ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // nothing
    }
}
