/*
 * Registers the Web API plugin with the server: a system permission, message bundles, help
 * providers and, depending on which optional plugins are loaded, either the editor servlet with
 * its GUI module, handlers, combined scripts, styles and theme resource, or only the public API
 * servlet. registerHelp adds the help providers and, once the help plugin is present, a content
 * processor for help pages. registerExtension does the servlet and resource wiring, and in debug
 * mode it also adds a listener that reports API sessions opened without a regular login. init
 * later gives the singleton API servlet a help page patcher built from the help admin instance.
 */
package com.inet.plugin.webapi;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.classloader.I18nMessages;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.SessionStore;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.webapi.api.APIHelpPageContentPatcher;
import com.inet.plugin.webapi.server.ApiServlet;
import com.inet.plugin.webapi.server.WebApiModule;
import com.inet.plugin.webapi.server.WebApiServlet;
import com.inet.plugin.webapi.server.data.WebAPIExtensionListProcessor;
import com.inet.plugin.webapi.server.handler.APIHelpPageHandler;
import com.inet.plugin.webapi.server.handler.APIIconHandler;
import com.inet.plugin.webapi.server.handler.HelpPageTreeHandler;
import com.inet.plugin.webapi.structure.WebApiStructureProvider;
import com.inet.remote.gui.IModule;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.UsersAndGroups;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import javax.annotation.Nonnull;

import java.io.InputStream;

@PluginInfo(id = "webapi.core",
    version = "26.4.321",
    dependencies = "", optionalDependencies = "help;remotegui;theme",
    packages = "com.inet.plugin.webapi.api;io.swagger.v3.oas.annotations",
    group = "interfaces;webapi", flags = "optional",
    internal = "swagger-annotations.jar;swagger-models.jar",
    icon = "com/inet/plugin/webapi/client/web_api_48.png")
public class WebAPICoreServerPlugin implements ServerPlugin
{

    /**
     * Created once when the class is initialized and reused as the gate of the webapi.core help
     * provider below.
     */
    public static final Permission PERMISSION_WEBAPI =
            SystemPermissionManager.add("webapi.core", "administration", null, 7790, true, WebAPICoreServerPlugin.class);

    /**
     * Localization messages.
     */
    public static final I18nMessages MSG =
            new I18nMessages("com.inet.plugin.webapi.client.i18n.LanguageResources", WebAPICoreServerPlugin.class);

    /**
     * Localization messages the System Settings.
     */
    public static final I18nMessages STRUCTURE =
            new I18nMessages("com.inet.plugin.webapi.structure.i18n.ConfigStructure", WebAPICoreServerPlugin.class);

    /**
     * Logger
     */
    public static final Logger LOGGER = LogManager.getLogger("Web API");

    @Override
    public void registerHelp(@Nonnull HelpProviderContainer helpProviders)
    {
        // Help provider for the plugin's own pages, gated by PERMISSION_WEBAPI, with extra
        // per-page filtering.
        helpProviders.add(new HelpProviderImpl("webapi.core", 9202, PERMISSION_WEBAPI)
        {
            @Override
            public boolean isVisible( @Nonnull HelpPage helpPage )
            {
                // The base check runs first, so a page it hides stays hidden whatever its key.
                boolean result = super.isVisible( helpPage );
                if( !result )
                {
                    return result;
                }
                switch( helpPage.getKey() )
                {
                    // The search tags page is never listed, even for users who pass the base
                    // check.
                    case "webapi.core.searchtags" :
                        return false;
                    // The permissions page also requires the users and groups manager admin
                    // permission, checked against the current caller.
                    case "usersandgroups.permissions" :
                        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
                }
                // Any other key is visible once the base check has passed.
                return true;
            }
        });

        // A second provider for configuration pages, gated by Permission.CONFIGURATION; the empty
        // anonymous body adds no overrides.
        helpProviders.add( new HelpProviderImpl("configuration",9997, Permission.CONFIGURATION)
        {
        });

        // HelpPageContentProcessor comes from the optional help plugin, so registration is
        // deferred until that plugin is loaded.
        ServerPluginManager.getInstance().runIfPluginLoaded("help", new Executable()
        {
            @Override
            public void execute()
            {
                HelpPageContentProcessor.register( new WebAPIExtensionListProcessor() );
            }
        });
    }

    @Override
    public void registerExtension( final ServerPluginManager spm )
    {
        if( spm.isPluginLoaded( "remotegui" ) )  // Without GUI we don't need the servlet for the editor
        {
            // The anonymous Executable is built and run immediately, so everything in its body
            // happens only on the remotegui branch.
            new Executable()
            {
                @Override
                public void execute()
                {
                    spm.register(ConfigStructureProvider.class, new WebApiStructureProvider());

                    // The servlet is kept in a local so handlers can still be added after it is
                    // registered, including later from the help callback.
                    final WebApiServlet webApiServlet = new WebApiServlet();
                    spm.register( IModule.class, new WebApiModule() );
                    spm.register( PluginServlet.class, webApiServlet );

                    webApiServlet.addServiceMethod( new HelpPageTreeHandler() );
                    webApiServlet.addServiceMethod( new APIIconHandler() );
                    // The help page handler is added only when the help plugin is loaded; the tree
                    // and icon handlers are always added.
                    spm.runIfPluginLoaded( "help", new Executable()
                    {
                        @Override
                        public void execute()
                        {
                            webApiServlet.addServiceMethod( new APIHelpPageHandler() );
                        }
                    } );

                    // This is the anonymous class, which lives in the plugin's package, so
                    // "client/..." resolves to resources under com/inet/plugin/webapi/client.
                    final Class<?> pluginClass = this.getClass();
                    // The three scripts are concatenated in this order, followed by the MSG texts,
                    // and served to remotegui as webapi.core.js with order value 1.
                    FileCombiner.CombinedFile js =
                            new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                    js.add( pluginClass, "client/shared.factory.js" );
                    js.add( pluginClass, "client/webapi.core.editor.js" );
                    js.add( pluginClass, "client/webapi.core.js" );
                    js.addMessages( MSG );
                    spm.register( CombinedFileDescription.class,
                                  new CombinedFileDescription( "remotegui", 1, "webapi.core.js", js ) );

                    FileCombiner.CombinedFile jsModeDefs =
                            new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                    // Evaluated per request rather than once, so the mode script is only
                    // contributed when the request asks for it.
                    jsModeDefs.addRuntimeData( new FileCombiner.RuntimeData()
                    {
                        @Override
                        public InputStream getDataStream()
                        {
                            HttpServletRequest request = SessionStore.getHttpServletRequest();
                            // Without a current request there is no mode to check, so no data is
                            // returned.
                            if( request == null )
                            {
                                return null;
                            }
                            String mode = request.getParameter( "mode" );
                            // Only mode=webapi.core.request yields the mode definition script; any
                            // other or missing mode returns null.
                            if( "webapi.core.request".equals( mode ) )
                            {
                                return pluginClass.getResourceAsStream( "client/webapi.codemirror.js" );
                            }
                            return null;
                        }
                    } );
                    spm.register( CombinedFileDescription.class,
                                  new CombinedFileDescription( "remotegui", "codemirror.mode.js", jsModeDefs ) );

                    FileCombiner.CombinedFile css =
                            new FileCombiner.CombinedFile( "text/css; charset=utf-8" );
                    css.add( pluginClass, "client/css/webapi.css" );
                    // The stylesheet joins defaulttheme.css for remotegui with order value 100.
                    spm.register( CombinedFileDescription.class,
                                  new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", css ) );
                    // The LESS resource is only registered when the theme plugin is loaded,
                    // because ThemeResource belongs to that plugin.
                    if( spm.isPluginLoaded( "theme" ) )
                    {
                        spm.register(ThemeResource.class,
                                     new ThemeResource(100, "remotegui", pluginClass.getResource("client/css/webapi.less")));
                    }
                }
            }.execute();
        }
        else
        {
            // register for the public API if the remotegui plugin is missing
            spm.register( PluginServlet.class, ApiServlet.getInstance() );
        }

        // The listener exists only in debug mode, so normal operation pays no per-session cost.
        if( ServerPluginManager.DEBUG )
        {
            // reports sessions that are created by web API requests without a regular login
            spm.register(HttpSessionListener.class, new HttpSessionListener(){

                @Override
                public void sessionCreated( HttpSessionEvent se )
                {
                    HttpServletRequest request = SessionStore.getHttpServletRequest();
                    // With no current request the path is empty, which matches neither check, so
                    // nothing is logged.
                    String path = request == null ? "" : request.getServletPath();
                    // Matches "/api" itself and anything under "/api/", but not a path such as
                    // "/apis".
                    if( path.startsWith( "/api/" ) || path.equals( "/api" ) )
                    {
                        LoginProcessor loginProcessor = LoginProcessor.getCurrent();
                        // Reports when there is no login processor or its login source is a token
                        // source; the new Exception is logged to capture the creating stack trace.
                        if(loginProcessor == null || LoginManager.isTokenLoginSource( loginProcessor.getLoginSource() )) {
                            LOGGER.error(new Exception("Session created from webapi"));
                        }
                    }
                }} );
        }
    }

    @Override
    public void init(final ServerPluginManager spm)
    {
        // Deferred like the help registration above, because HelpAdminBackdoor and the patcher
        // depend on the help plugin.
        ServerPluginManager.getInstance().runIfPluginLoaded("help", new Executable()
        {
            @Override
            public void execute()
            {
                // The patcher is installed on the ApiServlet singleton, which serves the API with
                // or without the remotegui plugin.
                HelpAdminBackdoor helpAdmin = (HelpAdminBackdoor)spm.getSingleInstance( HelpAdminBackdoor.class );
                APIHelpPageContentPatcher patcher = new APIHelpPageContentPatcher( helpAdmin);
                ApiServlet.getInstance().setHelpPageContentPatcher(patcher);
            }
        });
    }

    /**
     * Left empty: the plugin does nothing on reset.
     */
    @Override
    public void reset()
    {
        // not supported
    }

    /**
     * Left empty: the plugin does nothing on restart.
     */
    @Override
    public void restart()
    {
        // not supported
    }

}
