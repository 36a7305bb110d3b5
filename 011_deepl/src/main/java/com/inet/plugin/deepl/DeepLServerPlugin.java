/*
 * Registers the DeepL integration with the server's plugin manager. The configuration structure is
 * always registered. The chat bot, the task planner job and the translations provider are each
 * registered only through runIfPluginLoaded, with the id of their optional host plugin. One
 * DeepLCommunicator is created per registerExtension call and shared by the chat bot and the job
 * factory. Help pages for the configuration and task planner areas are added in registerHelp,
 * while init, reset and restart do nothing.
 */
package com.inet.plugin.deepl;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.deepl.communicator.DeepLCommunicator;
import com.inet.plugin.deepl.structure.DeepLConfigStructure;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.plugin.deepl.coworkbot.DeepLCoWorkBot;
import com.inet.plugin.deepl.taskplanner.job.DeepLJobFactory;
import com.inet.plugin.deepl.taskplanner.job.DeepLTaskFieldListGenerator;
import com.inet.plugin.deepl.translations.DeepLTranslationsProvider;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.translations.server.provider.ExternalTranslationsProvider;

/**
 * Installs the DeepL integration plugin. Currently integrated parts:
 * <ul>
 * <li>Taskplanner
 * <li>Translations
 * <li>CoWork
 * </ul>
 */
@PluginInfo(id = "deepl", group = "integration;taskplanner", optionalDependencies = "cowork;taskplanner;translations", version = "26.10.199", icon = "com/inet/plugin/deepl/plugindeepl_48.png")
public class DeepLServerPlugin implements ServerPlugin
{

    /**
     * I18n object to access the language resources.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.plugin.deepl.structure.i18n.ConfigStructure", DeepLServerPlugin.class);

    @Override
    public void init( ServerPluginManager spm )
    {

    }

    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // Help provider for the configuration area, gated by the configuration permission; the
        // empty braces create an anonymous subclass.
        helpProviderContainer.add( new ConfigHelpProvider( "configuration", 9026, Permission.CONFIGURATION )
        {
        }, new String[] { "configuration" } );
        // Task planner help, gated by the permission obtained by the name taskplanner, so this
        // plugin does not need a compile-time constant for it.
        helpProviderContainer.add( new HelpProviderImpl( "taskplanner", 9226, Permission.valueOfExistingOrCreate( "taskplanner" ) )
        {
        }, new String[] { "taskplanner" } );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {

        // The settings page is registered unconditionally, so the API key and URL can be
        // configured even when none of the optional plugins is loaded.
        spm.register( ConfigStructureProvider.class, new DeepLConfigStructure() );

        // Created once here and captured by the cowork and taskplanner callbacks below, so both
        // integrations use this same instance.
        DeepLCommunicator communicator = new DeepLCommunicator();

        // Each id passed to runIfPluginLoaded matches an entry in optionalDependencies of the
        // PluginInfo annotation, and the lambda hands over an Executable that performs that
        // plugin's registrations.
        spm.runIfPluginLoaded( "cowork", () -> new Executable()
        {
            @Override
            public void execute()
            {
                DeepLCoWorkBot coWorkBot = new DeepLCoWorkBot( communicator );
                // The same bot object is registered under both interfaces: it handles the
                // translate command and also supplies that command's description.
                spm.register( CoWorkCommandHandler.class, coWorkBot );
                spm.register( CoWorkCommandProvider.class, coWorkBot );
            }
        } );
        spm.runIfPluginLoaded( "taskplanner", ()-> new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( JobFactory.class, new DeepLJobFactory( communicator ) );
                spm.register( TaskFieldListGenerator.class, new DeepLTaskFieldListGenerator() );
            }
        } );
        spm.runIfPluginLoaded( "translations", ()-> new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( ExternalTranslationsProvider.class, new DeepLTranslationsProvider() );
            }
        } );

    }

    @Override
    public void reset()
    {

    }

    @Override
    public void restart()
    {

    }

}
