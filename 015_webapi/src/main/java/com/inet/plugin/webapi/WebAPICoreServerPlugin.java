/*
 * Registers the Web API with the server plugin manager: two help providers, a servlet, a remote
 * GUI module, configuration structure and the browser scripts and styles. registerExtension checks
 * whether the "remotegui" plugin is loaded. If it is, a new WebApiServlet is registered with its
 * handlers and client resources; if not, only the singleton WebApiServlet2 is registered. When
 * "help" is loaded, init gives that same singleton a help page patcher. In debug mode a session
 * listener logs sessions opened on /api paths. The static permission, message providers and logger
 * are shared with the rest of the plugin.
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
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.webapi.api.APIHelpPageContentPatcher;
import com.inet.plugin.webapi.server.WebApiPluginModule;
import com.inet.plugin.webapi.server.WebApiServlet;
import com.inet.plugin.webapi.server.WebApiServlet2;
import com.inet.remote.gui.IModule;
import com.inet.shared.plugins.theme.server.ThemeResource;

import java.io.InputStream;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * The Web API server plugin
 */
@PluginInfo(
        id = "webapi.core",
        dependencies = "",
        optionalDependencies = "help;remotegui;theme",
        packages = "com.inet.plugin.webapi.api",
        group = "interfaces;webapi",
        flags = "optional",
        permissions = "",
        icon = "com/inet/plugin/webapi/client/web_api_48.png",
        version = "24.4.338")
public class WebAPICoreServerPlugin implements ServerPlugin
{

    /**
     * This is the general permission for the Web API
     */
    public static final Permission PERMISSION_WEBAPI =
                                                     SystemPermissionManager.add("webapi.core", "administration", null, 7790,
                                                                                 true, WebAPICoreServerPlugin.class);

    /**
     * The message provider for the whole plugin
     */
    public static final I18nMessages MSG =
                                  new I18nMessages("com.inet.plugin.webapi.client.i18n.LanguageResources", WebAPICoreServerPlugin.class);

    /**
     * The message provider for the configuration structure
     */
    public static final I18nMessages STRUCTURE =
                                        new I18nMessages("com.inet.plugin.webapi.structure.i18n.ConfigStructure", WebAPICoreServerPlugin.class);

    /**
     * Logger to log base Web API information
     */
    public final static Logger LOGGER = LogManager.getLogger("Web API");

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer container)
    {
        // Both providers are empty anonymous subclasses of HelpProviderImpl. This one is tied to
        // PERMISSION_WEBAPI, so its pages belong to the Web API permission.
        container.add(new HelpProviderImpl(
                                           "webapi.core", 9202,
                                           new Permission[]{ PERMISSION_WEBAPI }) {}, new String[0]);
        // The second provider uses the "configuration" id and is tied to Permission.CONFIGURATION
        // rather than the Web API permission.
        container.add(new HelpProviderImpl(
                                           "configuration", 9997,
                                           new Permission[]{ Permission.CONFIGURATION }) {}, new String[0]);
        // Runs only when the "help" plugin is loaded. The reference to HelpPageContentProcessor
        // sits inside an Executable, so it is reached only in that case.
        ServerPluginManager.getInstance().runIfPluginLoaded("help", () -> new Executable()
        {

            @Override
            public void execute()
            {
                HelpPageContentProcessor.register(new com.inet.plugin.webapi.server.data.HelpPageExtensionsProcessor());
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager spm)
    {
        // register servlet and remote gui module
        if (spm.isPluginLoaded("remotegui"))
        {
            // Everything in this block needs the "remotegui" plugin. Without it, the else branch
            // registers the servlet from WebApiServlet2.getInstance() instead.
            new Executable()
            {

                @Override
                public void execute()
                {
                    // register parameters for the remote gui
                    spm.register(ConfigStructureProvider.class, new com.inet.plugin.webapi.structure.WebApiStructureProvider());

                    // register the main api servlet
                    WebApiServlet webApiServlet = new WebApiServlet();
                    // The servlet is registered before its handlers are added. The handlers added
                    // below go to the same webApiServlet instance.
                    spm.register(IModule.class, new WebApiPluginModule());
                    spm.register(PluginServlet.class, webApiServlet);
                    // register default handlers
                    webApiServlet.addServiceMethod(new com.inet.plugin.webapi.server.handler.a());
                    webApiServlet.addServiceMethod(new com.inet.plugin.webapi.server.handler.c());
                    // HelpPageHandler is added only when "help" is loaded, so without that plugin
                    // the servlet has no help page handler.
                    spm.runIfPluginLoaded("help", () -> new Executable()
                    {

                        @Override
                        public void execute()
                        {
                            webApiServlet.addServiceMethod(new com.inet.plugin.webapi.server.handler.HelpPageHandler());
                        }
                    });

                    // getClass() is the anonymous Executable, which lives in package
                    // com.inet.plugin.webapi. Relative paths therefore resolve there:
                    // "client/css/webapi.css" becomes
                    // com/inet/plugin/webapi/client/css/webapi.css, the same folder as the plugin
                    // icon.
                    Class<?> ownerClass = getClass();
                    // core js
                    FileCombiner.CombinedFile js = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
                    js.add(ownerClass, "client/shared.factory.js");
                    js.add(ownerClass, "client/webapi.core.editor.js");
                    js.add(ownerClass, "client/webapi.core.js");
                    // Adds the plugin's MSG translations to the same combined script, next to the
                    // three script files.
                    js.addMessages(MSG);
                    // Published to the remote GUI under the name "webapi.core.js"; the stylesheet
                    // further down is registered with 100 instead of 1.
                    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 1, "webapi.core.js", js));
                    // codemirror mode
                    FileCombiner.CombinedFile jsModeDefs = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
                    // The content comes from runtime data read on each request, not from fixed
                    // files, so it can depend on the request parameters.
                    jsModeDefs.addRuntimeData(new FileCombiner.RuntimeData()
                    {

                        @Override
                        public InputStream getDataStream()
                        {
                            // No current request may be bound, for example when the data is read
                            // outside a servlet call. In that case nothing is contributed.
                            HttpServletRequest request = SessionStore.getHttpServletRequest();
                            if (request == null)
                            {
                                return null;
                            }
                            String mode = request.getParameter("mode");
                            // equals is called on the constant, so a missing "mode" parameter
                            // gives false rather than an exception. For example,
                            // mode=webapi.core.request yields webapi.codemirror.js, while mode=sql
                            // yields null.
                            if ("webapi.core.request".equals(mode))
                            {
                                return ownerClass.getResourceAsStream("client/webapi.codemirror.js");
                            }
                            return null;
                        }
                    });
                    // Unlike the script and stylesheet registrations, this description is created
                    // without a number argument.
                    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "codemirror.mode.js", jsModeDefs));
                    FileCombiner.CombinedFile css = new FileCombiner.CombinedFile("text/css; charset=utf-8", new URL[0]);
                    css.add(ownerClass, "client/css/webapi.css");
                    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css", css));

                    // The LESS source is registered only when the "theme" plugin is loaded; the
                    // plain CSS above is registered in either case.
                    if (spm.isPluginLoaded("theme"))
                    {
                        spm.register(ThemeResource.class, new ThemeResource(100, "remotegui", ownerClass.getResource("client/css/webapi.less")));
                    }

                }
            }.execute();
        }
        else
        {
            // On this path no handlers, config structure, remote GUI module, scripts or styles are
            // registered, only the singleton servlet.
            spm.register(PluginServlet.class, WebApiServlet2.getInstance());
        }

        // The listener exists only in debug mode, so production servers do not check sessions this
        // way.
        if (ServerPluginManager.DEBUG)
        {
            spm.register(HttpSessionListener.class, new HttpSessionListener()
            {

                @Override
                public void sessionCreated(HttpSessionEvent se)
                {
                    // With no current request the path becomes "", which matches neither test
                    // below, so nothing is logged.
                    HttpServletRequest request = SessionStore.getHttpServletRequest();
                    String requestPath = request == null ? "" : request.getServletPath();
                    // Matches "/api" and "/api/users" but not "/apidocs", because the prefix test
                    // includes the trailing slash.
                    if (requestPath.startsWith("/api/") || requestPath.equals("/api"))
                    {
                        LoginProcessor loginProcessor = LoginProcessor.getCurrent();
                        // Logs when there is no login processor at all, or when its login source
                        // is a token source.
                        if (loginProcessor == null || LoginManager.isTokenLoginSource(loginProcessor.getLoginSource()))
                        {
                            // The exception is created only to carry the current call stack, which
                            // shows the code path that opened the session.
                            LOGGER.error(new Exception("Session created from webapi"));
                        }
                    }
                }

            });
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final ServerPluginManager spm)
    {
        // The patcher is only created and handed to WebApiServlet2.getInstance() when "help" is loaded.
        ServerPluginManager.getInstance().runIfPluginLoaded("help", () -> new Executable()
        {

            @Override
            public void execute()
            {
                // The help admin is fetched from the plugin manager passed to init, while the help
                // check itself goes through ServerPluginManager.getInstance().
                HelpAdminBackdoor helpAdmin = (HelpAdminBackdoor)spm.getSingleInstance(HelpAdminBackdoor.class);
                APIHelpPageContentPatcher patcher = new APIHelpPageContentPatcher(helpAdmin);
                // The patcher is set on the WebApiServlet2 singleton whether or not "remotegui" is
                // loaded. Only the else branch of registerExtension registers that singleton as a
                // servlet.
                WebApiServlet2.getInstance().setHelpPageContentPatcher(patcher);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
    }

}
