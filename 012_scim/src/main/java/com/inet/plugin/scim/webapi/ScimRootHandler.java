package com.inet.plugin.scim.webapi;

import com.inet.lib.json.Json;
import com.inet.plugin.scim.webapi.handler.groups.GroupHandler;
import com.inet.plugin.scim.webapi.handler.providers.ServiceProviderConfigHandler;
import com.inet.plugin.scim.webapi.handler.schemas.SchemasHandler;
import com.inet.plugin.scim.webapi.handler.search.SearchHandler;
import com.inet.plugin.scim.webapi.handler.types.ResourceTypesHandler;
import com.inet.plugin.scim.webapi.handler.users.MeHandler;
import com.inet.plugin.scim.webapi.handler.users.UserHandler;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * SCIM API root request handler
 */
public class ScimRootHandler extends RequestHandlerBase<Void, Void>
{

    /**
     * Create a new SCIM handler
     */
    public ScimRootHandler()
    {
        // Root path "v2". Every handler registered below resolves beneath it.
        super( "v2" );
        // Each SCIM resource endpoint is a sub-handler of the root. A path that none of them
        // matches ends up in handle() below.
        registerRequestHandler( new UserHandler() );
        registerRequestHandler( new GroupHandler() );
        registerRequestHandler( new MeHandler() );
        registerRequestHandler( new ServiceProviderConfigHandler() );
        registerRequestHandler( new ResourceTypesHandler() );
        registerRequestHandler( new SchemasHandler() );
        registerRequestHandler( new SearchHandler() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpPageKey()
    {
        return "webapi.scim.v2";
    }

    /**
     * Answers a request on the root path with an empty JSON object and status 204
     * 
     * @param request    the current http request
     * @param response   the http response
     * @param data       not used
     * @param tokens     the path tokens
     * @param multiToken true if more then one path element is given
     * @return always null
     * @throws IOException if an I/O error occurred.
     */
    public Void noContent( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                           @Nullable Void data, @Nonnull List<String> tokens, boolean multiToken )
        throws IOException
    {
        // An empty map serializes to "{}". It is sent with status 204 No Content.
        ResponseWriter.json( response, new Json().toJson( Map.of() ), HttpServletResponse.SC_NO_CONTENT );
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                        @Nullable Void data, @Nonnull List<String> tokens, boolean multiToken )
        throws IOException
    {
        // Every request to the root path, whatever its method, is answered with 204.
        return noContent( request, response, data, tokens, multiToken );
    }
}
