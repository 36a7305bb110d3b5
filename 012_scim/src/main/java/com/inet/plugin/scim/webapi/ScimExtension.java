/*
 * Web API extension named "scim" that mounts ScimRootHandler and its SCIM v2 resource handlers.
 * Every request needs users-and-groups admin rights. Its name and description come from the
 * plugin's message bundle.
 */
package com.inet.plugin.scim.webapi;

import com.inet.permissions.Permission;
import com.inet.plugin.scim.SCIMServerPlugin;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.usersandgroups.UsersAndGroups;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * WebAPI extension for SCIM
 */
public class ScimExtension extends WebAPIExtension
{

    /**
     * Create a new SCIM extension
     */
    public ScimExtension()
    {
        super();

        // ScimRootHandler takes the "v2" path and registers the user, group, schema, search and
        // other handlers beneath it.
        registerRequestHandler( new ScimRootHandler() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getExtensionName()
    {
        return "scim";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable Permission getRequiredPermission( @Nullable HttpServletRequest request, @Nullable List<String> tokens )
    {
        // The same permission applies whatever the request or path tokens are, even when both are
        // null.
        return UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String extensionDisplayName()
    {
        return SCIMServerPlugin.MSG.getMsg( "plugin.id" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String extensionDescription()
    {
        return SCIMServerPlugin.MSG.getMsg( "plugin.description" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpPageKey()
    {
        // Parent help key of the "webapi.scim.v2" key used by ScimRootHandler.
        return "webapi.scim";
    }
}
