/*
 * Registers the Web API's remote-gui integration. The pieces are a config structure provider, a
 * WebApiServlet with side navigation, icon and annotation-metadata handlers, a plugin module, and
 * combined JavaScript and CSS resources. WebAPICoreServerPlugin.registerExtension calls execute
 * only when the remotegui plugin is loaded, and on that path this servlet is registered instead of
 * WebApiServlet2. Servlet help registration is deferred through runIfPluginLoaded for "help". The
 * LESS theme resource is added only when the theme plugin is loaded.
 */
package com.inet.plugin.webapi;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.server.WebApiPluginModule;
import com.inet.plugin.webapi.server.WebApiServlet;
import com.inet.plugin.webapi.server.handler.IconHandler;
import com.inet.plugin.webapi.server.handler.SideNavigationTreeHandler;
import com.inet.plugin.webapi.structure.WebApiStructureProvider;
import com.inet.plugin.webapi.server.annotation.ApiAnnotationRequestMetadataService;
import com.inet.remote.gui.IModule;
import com.inet.theme.server.ThemeResource;

import jakarta.servlet.http.HttpServletRequest;

import java.io.InputStream;

/**
 * Class to isolate Remote-Gui methods 
 * 
 */
class RemoteGuiRegistration extends Executable
{
    final ServerPluginManager spm;

    /**
     * @param plugin {@link WebAPICoreServerPlugin}
     * @param spm the ServerPluginManager to register extensions.
     */
    RemoteGuiRegistration( WebAPICoreServerPlugin plugin, ServerPluginManager spm )
    {
        this.spm = spm;
    }

    @Override
    public void execute()
    {
        spm.register( ConfigStructureProvider.class, new WebApiStructureProvider() );

        // One servlet instance is registered, receives the service handlers below, and is passed
        // to the help registration, so all three work on the same servlet.
        final WebApiServlet webapiServlet = new WebApiServlet();
        spm.register( IModule.class, new WebApiPluginModule() );
        spm.register( PluginServlet.class, webapiServlet );
        
        webapiServlet.addServiceMethod( new SideNavigationTreeHandler() );
        webapiServlet.addServiceMethod( new IconHandler() );
        webapiServlet.addServiceMethod( new ApiAnnotationRequestMetadataService() );
        // Web API help
        spm.runIfPluginLoaded( "help", () -> new ServletHelpRegistration( this, webapiServlet ) );

        // getClass() anchors resource lookup, so every "client/..." path below resolves relative
        // to this class's package.
        Class<?> ownerClass = getClass();
        FileCombiner.CombinedFile javaScriptFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );

        // add JS code files to remote-gui
        javaScriptFile.add( ownerClass, "client/shared.factory.js" );
        javaScriptFile.add( ownerClass, "client/webapi.core.editor.js" );
        javaScriptFile.add( ownerClass, "client/webapi.core.js" );
        javaScriptFile.addMessages( WebAPICoreServerPlugin.MSG );

        // The three scripts and the plugin's i18n messages are published to remotegui under the
        // name webapi.core.js.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 1, "webapi.core.js", javaScriptFile ) );

        // add JS code to remote-gui
        FileCombiner.CombinedFile editorFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        // getDataStream reads the request from the session store at delivery time. With no current
        // request it returns null. For a mode parameter other than webapi.core.request it also
        // returns null. Only for that mode does it stream webapi.codemirror.js from the class
        // resources.
        editorFile.addRuntimeData( new FileCombiner.RuntimeData()
        {
            @Override
            public InputStream getDataStream()
            {
                HttpServletRequest request = SessionStore.getHttpServletRequest();
                if( request == null )
                {
                    return null;
                }
                // the CodeMirror mode is only delivered for the mode webapi.core.request
                if( "webapi.core.request".equals( request.getParameter( "mode" ) ) )
                {
                    return ownerClass.getResourceAsStream( "client/webapi.codemirror.js" );
                }
                return null;
            }
        } );

        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "codemirror.mode.js", editorFile ) );

        // add CSS code to remote-gui
        FileCombiner.CombinedFile css = new FileCombiner.CombinedFile( "text/css; charset=utf-8" );
        css.add( ownerClass, "client/css/webapi.css" );

        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", css ) );
        // The default CSS above is registered in every case. The LESS theme resource depends on
        // the theme plugin, because ThemeResource belongs to it.
        if( spm.isPluginLoaded( "theme" ) )
        {
            spm.register( ThemeResource.class, new ThemeResource( 100, "remotegui", ownerClass.getResource( "client/css/webapi.less" ) ) );
        }
    }
}
