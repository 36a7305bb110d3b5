/*
 * Lists the resource types backed by the SchemaRequestHandlers registered with the plugin manager,
 * with one ResourceTypeResponse per schema id. A first headPath entry restricts the handlers to
 * those whose name matches it, ignoring case. Handlers for which ResourceTypeResponse.from returns
 * null are left out. A single result is returned unwrapped, and otherwise the results are wrapped
 * in a ListResponse unless isRawResponse is true. The endpoint is usable without authentication.
 */
package com.inet.plugin.scim.webapi.handler.types;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.scim.webapi.SchemaRequestHandler;
import com.inet.plugin.scim.webapi.data.ListResponse;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;
import com.inet.plugin.scim.webapi.data.resource.ResourceTypeResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link com.inet.plugin.scim.webapi.SchemaRequestHandler} for the <code>/ResourceTypes</code> endpoint.
 */
public class ResourceTypesHandler extends SchemaRequestHandler<ResourceTypeResponse>
{

    /**
     * Create a new instance of this handler class.
     */
    public ResourceTypesHandler()
    {
        super( "ResourceTypes" );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.scim.v2.resourcetypes";
    }

    @Override
    public @Nullable List<? extends SCIMSchema> handleWithTokens( @Nonnull HttpServletRequest request,
                                                                  @Nonnull HttpServletResponse response,
                                                                  @Nonnull List<? extends SCIMSchema> schemaData,
                                                                  List<String> headPath,
                                                                  boolean mergedData )
                                                                                      throws IOException
    {
        Set<String> schemaMatcher = new HashSet<>();
        Stream<SchemaRequestHandler> stream = ServerPluginManager.getInstance().get( SchemaRequestHandler.class )
                                                                 .stream();
        if( headPath.size() > 0 )
        {
            // Case-insensitive, so a request for "users" keeps a handler whose getName returns
            // "Users".
            stream = stream.filter( h -> h.getName().equalsIgnoreCase( headPath.get( 0 ) ) );
        }

        // Deduplication happens before mapping, so a handler whose response is null still claims
        // its schema id and blocks later handlers with the same id.
        List<ResourceTypeResponse> result = stream.filter( h -> schemaMatcher.add( h.getSchemaId() ) )
                                                  .map( h -> ResourceTypeResponse.from( h ) )
                                                  .filter( Objects::nonNull )
                                                  .collect( Collectors.toList() );
        // One result is returned as a bare object, both for a named type and when only one handler
        // is registered.
        if( result.size() == 1 ) // single object for specific ResourceType
        {
            return result;
        }
        // isRawResponse returns false in this class, so this branch applies only when a subclass
        // overrides it.
        if( isRawResponse() ) // plain list for raw response
        {
            return result;
        }
        return List.of( ListResponse.from( result ) );
    }

    @Override
    public boolean isRawResponse()
    {
        return false;
    }

    @Override
    public boolean isAllowedWithoutAuthentication()
    {
        // Returning true lets clients discover resource types without authenticating.
        return true;
    }
}
