/*
 * Plugin entry point for SCIM support. It adds two help pages and, in registerExtension, hands the
 * server the SCIM web API extension and the JSON error page handler. init, reset and restart do
 * nothing, so all setup happens through those registrations.
 */
package com.inet.plugin.scim;

import com.inet.classloader.I18nMessages;
import com.inet.http.error.ServletErrorHandlerProvider;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.scim.webapi.ScimExtension;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * Server SCIM Plugin interface
 */
@PluginInfo(id = "usersandgroupsmanager.scim", //
        version = "26.10.216", //
        group = "system;authentication", //
        dependencies = "usersandgroupsmanager;webapi.core", //
        optionalDependencies = "helpdesk;", //
        packages = "", //
        external = "", //
        internal = "", //
        initAfter = "", //
        icon = "", //
        flags = "")
public class SCIMServerPlugin implements ServerPlugin
{

    /**
     * Message bundle loaded relative to this class; ScimExtension reads its display name and
     * description from it.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.plugin.scim.structure.i18n.ConfigStructure",
                                                            SCIMServerPlugin.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // Help page for the "webapi" topic, shown only to holders of the "webapi.core" permission,
        // which is created if it does not exist yet.
        helpProviderContainer.add( new HelpProviderImpl( "webapi", 9237,
                                                         Permission.valueOfExistingOrCreate( "webapi.core" ) )
        {
        } );

        // Help page for the users and groups manager, limited to users-and-groups administrators,
        // the same permission ScimExtension requires for every request.
        helpProviderContainer.add( new HelpProviderImpl( "usersandgroupsmanager", 9247,
                                                         UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN )
        {
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        //nothing to init here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        //nothing to reset here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // Mounts the SCIM handlers below the web API.
        serverPluginManager.register( WebAPIExtension.class, new ScimExtension() );
        // Lets ScimErrorPageHandler compete with the other error handlers through its priority.
        serverPluginManager.register( ServletErrorHandlerProvider.class, new ScimErrorPageHandler() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        //nothing to restart here
    }
}
