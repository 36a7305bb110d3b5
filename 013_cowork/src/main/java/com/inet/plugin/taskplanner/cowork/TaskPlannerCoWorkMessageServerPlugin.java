/*
 * Plugs the CoWork message action into the task planner. It holds the localized messages, the
 * logger, and the two settings for the CoWork server URL and access token, both empty by default.
 * CoWorkClient and CoWorkMessageActionFactory read those settings through the ConfigValue fields
 * to build requests and to choose which form fields to show. The plugin registers its help pages
 * and three extensions with the plugin manager. The init, reset and restart hooks are empty, so
 * all wiring happens in registerHelp and registerExtension.
 */
package com.inet.plugin.taskplanner.cowork;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.taskplanner.cowork.server.CoWorkMessageActionFactory;
import com.inet.plugin.taskplanner.cowork.server.CoWorkTeamChannelFieldList;
import com.inet.plugin.taskplanner.cowork.structure.CoWorkStructureProvider;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;

/**
 * Task Planner CoWork ServerPlugin
 */
@PluginInfo(id = "taskplanner.coworkmessage", version = "26.10.216", group = "taskplanner", dependencies = "taskplanner")
public class TaskPlannerCoWorkMessageServerPlugin implements ServerPlugin
{

    /**
     * Sourcecode messages for this plugin
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.plugin.taskplanner.cowork.structure.i18n.ConfigStructure", TaskPlannerCoWorkMessageServerPlugin.class );

    /**
     * Logger for this plugin.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Task Planner" );

    /**
     * URL of the CoWork Server
     */
    public static final ConfigKey CONFIG_COWORK_SERVER = new ConfigKey( "cowork.taskplanner.server", "", String.class );

    /**
     * Access token of the CoWork Server
     */
    public static final ConfigKey CONFIG_COWORK_TOKEN = new ConfigKey( "cowork.taskplanner.token", "", String.class );

    /**
     * Value of {@link #CONFIG_COWORK_SERVER}
     */
    public static final ConfigValue<String> COWORK_SERVER = new ConfigValue<>( CONFIG_COWORK_SERVER );

    /**
     * Value of {@link #CONFIG_COWORK_TOKEN}
     */
    public static final ConfigValue<String> COWORK_TOKEN = new ConfigValue<>( CONFIG_COWORK_TOKEN );

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer help )
    {
        // Help entry for the configuration area, shown under Permission.CONFIGURATION; the empty
        // braces create an anonymous subclass of ConfigHelpProvider.
        help.add( new ConfigHelpProvider( "configuration", 9134, Permission.CONFIGURATION )
        {
        } );

        // Help entry for the task planner, tied to TaskPlanner.PERMISSION_TASKPLANNER and likewise
        // created as an anonymous subclass.
        help.add( new HelpProviderImpl( "taskplanner", 9234, true, TaskPlanner.PERMISSION_TASKPLANNER )
        {
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager plugin )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // Each extension is registered under the interface it is looked up by. The action factory
        // turns stored action definitions into CoWorkMessageAction instances, which send through
        // CoWorkClient.
        serverPluginManager.register( ResultActionFactory.class, new CoWorkMessageActionFactory() );
        serverPluginManager.register( TaskFieldListGenerator.class, new CoWorkTeamChannelFieldList() );
        serverPluginManager.register( ConfigStructureProvider.class, new CoWorkStructureProvider() );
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
