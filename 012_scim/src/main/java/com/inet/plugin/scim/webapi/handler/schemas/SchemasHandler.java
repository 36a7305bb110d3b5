/*
 * Builds the schema listing from every SchemaRequestHandler registered with the plugin manager.
 * Each handler contributes its own schema class plus its additional schema classes, and a shared
 * set of schema ids keeps only the first entry for each id. If the request path carries a token,
 * it narrows the result to the schema with that id. A single match is returned unwrapped, while
 * zero or several are wrapped in one ListResponse, and the endpoint is usable without
 * authentication.
 */
package com.inet.plugin.scim.webapi.handler.schemas;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.scim.webapi.SchemaRequestHandler;
import com.inet.plugin.scim.webapi.data.ListResponse;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;
import com.inet.plugin.scim.webapi.data.schema.SchemaDataResponse;
import com.inet.plugin.webapi.api.PathTokenizer;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link com.inet.plugin.scim.webapi.SchemaRequestHandler} for the <code>/Schemas</code> endpoint.
 */
public class SchemasHandler extends SchemaRequestHandler<SchemaDataResponse>
{

    /**
     * Create a new instance of this handler class.
     */
    public SchemasHandler()
    {
        super( "Schemas" );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.scim.v2.schema";
    }

    @Override
    public @Nullable List<? extends SCIMSchema> handleWithTokens( @Nonnull HttpServletRequest request,
                                                                  @Nonnull HttpServletResponse response,
                                                                  @Nonnull List<? extends SCIMSchema> schemaData,
                                                                  List<String> headPath,
                                                                  boolean mergedData )
                                                                                      throws IOException
    {
        // Set.add returns false for an id already seen, so both filters below keep only the first
        // class per schema id; handler ids and additional-schema ids share this set, so an extra
        // class whose id matches an earlier handler's schema is dropped.
        Set<String> schemaMatcher = new HashSet<>();
        List<SchemaDataResponse> result = new ArrayList<>();
        // Tokens taken from the request path info together with headPath; only the first one is
        // used, as the schema id to select.
        List<String> originalTokens = PathTokenizer.originalTokensFor( request.getPathInfo(), headPath );
        ServerPluginManager.getInstance().get( SchemaRequestHandler.class ).stream()
                           .filter( h -> schemaMatcher.add( h.getSchemaId() ) )
                           .forEach( h -> {
                               result.add( SchemaDataResponse.from( h.getSchemaClass() ) );
                               ((SchemaRequestHandler<?>)h).getAdditionalSchemas().stream()
                                .filter( c -> schemaMatcher.add( SCIMSchema.getSCIMSchemaForClass( c ).schema() ) )
                                .forEach( c -> result.add( SchemaDataResponse.from( c ) ) );
                           } );
        // The comparison with getId is exact and case-sensitive, so a token that differs only in
        // letter case removes every entry.
        if( originalTokens.size() > 0 )
        {
            result.removeIf( d -> !d.getId().equals( originalTokens.get( 0 ) ) );
        }
        // One remaining schema is returned bare; an unknown id leaves zero entries, which yields
        // an empty ListResponse rather than an error.
        if( result.size() == 1 )
        {
            return result;
        }
        return List.of( ListResponse.from( result ) );
    }

    @Override
    public boolean isAllowedWithoutAuthentication()
    {
        return true;
    }
}
