/*
 * Serves /Me by returning the SCIM user resource of the current account and setting the Location
 * header to that resource's meta location. When the helpdesk plugin is loaded, the response also
 * includes the enterprise user extension. getAdditionalSchemas checks the same plugin condition as
 * handleRequest, so the advertised schemas match the returned data. The endpoint accepts no
 * request data and requires authentication.
 */
package com.inet.plugin.scim.webapi.handler.users;

import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.scim.webapi.SchemaRequestHandler;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;
import com.inet.plugin.scim.webapi.data.user.EnterpriseUserResource;
import com.inet.plugin.scim.webapi.data.user.UserResource;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * {@link com.inet.plugin.scim.webapi.SchemaRequestHandler} for the <code>/Me</code> endpoint.
 */
public class MeHandler extends SchemaRequestHandler<UserResource>
{

    /**
     * Create a new instance of this handler class.
     */
    public MeHandler()
    {
        super( "Me" );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.scim.v2.me";
    }

    @Override
    @SuppressFBWarnings( value = "UNVALIDATED_REDIRECT",
                         justification = "The location is created internally, no direct user input is used." )
    public @Nullable List<? extends SCIMSchema> handleRequest( @Nonnull HttpServletRequest request,
                                                               @Nonnull HttpServletResponse response,
                                                               @Nonnull List<? extends SCIMSchema> schemaData,
                                                               boolean mergedData )
                                                                                   throws IOException
    {
        // The account comes from UserManager's current-user lookup rather than from any path token
        // or body.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        UserResource user = UserResource.fromUser( currentUserAccount );

        response.setHeader( "Location", user.getMeta().getLocation() );
        // List.of is immutable, so the user resource is copied into an ArrayList that the plugin
        // callback can extend.
        List<SCIMSchema> list = new ArrayList<>( List.of( user ) );

        // attempt to extend the resource with the enterprise schema
        ServerPluginManager.getInstance().runIfPluginLoaded( "helpdesk", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // Appended after the core resource, so the list always starts with the
                // UserResource.
                list.add( EnterpriseUserResource.fromUser( currentUserAccount ) );
            }
        } );
        return list;
    }

    @Override
    public boolean isMethodAllowedForData( HttpServletRequest request )
    {
        // Returning false declares that no request method on this endpoint carries data for the
        // handler.
        return false;
    }

    @Override
    public @Nonnull List<Class<? extends SCIMSchema>> getAdditionalSchemas()
    {
        // Advertises the enterprise schema only when the helpdesk plugin is loaded, the same
        // condition under which handleRequest adds it.
        if( ServerPluginManager.getInstance().isPluginLoaded( "helpdesk" ) )
        {
            return List.of( EnterpriseUserResource.class );
        }
        return super.getAdditionalSchemas();
    }

    @Override
    public boolean isAllowedWithoutAuthentication()
    {
        // The response describes the caller's own account, so an authenticated user is required.
        return false;
    }
}
