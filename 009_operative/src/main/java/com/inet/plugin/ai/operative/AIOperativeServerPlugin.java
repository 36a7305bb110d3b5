/*
 * Registers the OperativeRun AI tool and the operative configuration structure provider with the
 * plugin manager. It also defines the configuration key that holds the node list as a JSON array,
 * which defaults to "[]". The remote-GUI service methods and the script resource are registered
 * only inside a callback that runs once the "remotegui" plugin is loaded. Init, reset and restart
 * do no work.
 */
package com.inet.plugin.ai.operative;

import com.inet.config.ConfigKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.plugin.Executable;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.operative.remotegui.HealthMethod;
import com.inet.plugin.ai.operative.remotegui.ProbeRunMethod;
import com.inet.plugin.ai.operative.structure.OperativeStructureProvider;
import com.inet.remote.gui.angular.ServiceMethod;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Registers the operative-agent AI tooling on the server.
 */
@PluginInfo( id="ai.operative", dependencies = "configuration;ai;remotegui", optionalDependencies = "", packages = "", group = "communication;taskplanner", icon = "", flags = "" )
public class AIOperativeServerPlugin implements ServerPlugin {

    /**
     * JSON array of operative nodes ({@code id}, {@code baseUrl}, {@code token}, {@code description}, {@code requestContext}).
     */
    @Nonnull
    public static final ConfigKey CONFIG_OPERATIVE_NODES =
            new ConfigKey( "ai.operative.nodes", "[]", String.class );

    /**
    {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The tool reads the configured nodes again on each call, and again each time its
        // description is built, so node changes take effect without registering the tool again.
        spm.register( AITool.class, new OperativeRunTool() );
        spm.register( ConfigStructureProvider.class, new OperativeStructureProvider() );
        // Everything that uses remote-GUI types is kept inside this callback, so nothing is
        // registered when the "remotegui" plugin is absent.
        spm.runIfPluginLoaded( "remotegui", new Executable() {
            @Override
            public void execute( )
            {
                spm.register( ServiceMethod.class, new HealthMethod() );
                spm.register( ServiceMethod.class, new ProbeRunMethod() );
                // The combined file starts with no URLs, and the single classpath script is added
                // to it before it is registered as configAppExtras.js for remotegui.
                FileCombiner.CombinedFile combinedFile =
                        new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8",
                                new URL[]{} );
                combinedFile.add( AIOperativeServerPlugin.class, "/com/inet/plugin/ai/operative/structure/js/operative_config.js" );
                spm.register( CombinedFileDescription.class,
                        new CombinedFileDescription( "remotegui", 1002, "configAppExtras.js", combinedFile ) );
            }
        } );
    }

    /**
    {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // Nothing to initialise.
    }

    /**
    {@inheritDoc}
     */
    @Override
    public void reset( )
    {
        // Nothing to reset.
    }

    /**
     * The plugin has no instance fields, so restart has no state to rebuild.
     */
    @Override
    public void restart( )
    {
        // Nothing to restart.
    }
}
