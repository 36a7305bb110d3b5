package com.inet.plugin.scim.webapi;

import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.scim.webapi.data.ListResponse;
import com.inet.plugin.scim.webapi.data.PatchOperationRequest;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;
import com.inet.plugin.scim.webapi.data.base.types.Returned;
import com.inet.plugin.scim.webapi.data.schema.SchemaAttribute;
import com.inet.plugin.scim.webapi.data.schema.SchemaDataResponse;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * RequestHandler for a SCIM Schema
 * 
 * @param <T> schema class to handle
 */
public abstract class SchemaRequestHandler<T extends SCIMSchema> extends RequestHandlerBase<HashMap<String, Object>, Object>
{

    /**
     * Set once in the constructor from the type argument T.
     */
    @Nonnull
    private Class<? extends SCIMSchema> schemaClass;

    @Nonnull
    private String schemaId;

    /**
     * Create a new request handler
     */
    @SuppressWarnings("unchecked")
    protected SchemaRequestHandler( String... paths )
    {
        super( paths );
        // Reads T from the direct superclass, so a concrete handler must extend
        // SchemaRequestHandler<SomeSchema> itself with a concrete class argument. A raw subclass
        // throws here.
        Type superclass = getClass().getGenericSuperclass();
        if( !( superclass instanceof ParameterizedType ) )
        {
            throw new IllegalArgumentException( "Handler has to provide generic SCIMSchema class" );
        }
        Type[] typeArguments = ( (ParameterizedType)superclass ).getActualTypeArguments();
        schemaClass = (Class<SCIMSchema>)typeArguments[0];
        schemaId = SCIMSchema.getSCIMSchemaIDForClass( schemaClass );
        // Every constructed handler registers itself with the plugin manager, so each extra
        // instance is registered again.
        ServerPluginManager.getInstance().register( SchemaRequestHandler.class, this );
    }

    /**
     * Parses the input data into the SCIM schema classes, handles the request and writes the JSON response
     * 
     * @param request    the current http request
     * @param response   the http response
     * @param data       data supplied as input (POST)
     * @param tokens     the path tokens
     * @param multiToken true if more then one path element is given
     * @return the raw result or the written result map
     * @throws IOException if an I/O error occurred.
     */
    public final Object processRequest( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                        @Nullable HashMap<String, Object> data, @Nonnull List<String> tokens,
                                        boolean multiToken )
        throws IOException
    {
        // Set before the authorization check, so an AccessDeniedException thrown next is already
        // rendered by the SCIM JSON error handler.
        response.setContentType( "application/scim+json" );
        if( UserManager.getInstance().getCurrentUserAccount() == null )
        {
            throw new AccessDeniedException( "Not authorized" );
        }

        List<SCIMSchema> scimData = new ArrayList<>();
        if( data != null )
        {
            // The body's "schemas" list decides which parts are parsed. Without it nothing is
            // parsed and the handler receives an empty list.
            List<String> schemas = (List<String>)data.getOrDefault( "schemas", Collections.emptyList() );
            List<Class<? extends SCIMSchema>> allSchemas = new ArrayList<>();
            // Lookup order: main schema, then additional schemas, then the PATCH operation schema
            // for PATCH requests only.
            allSchemas.add( schemaClass );
            allSchemas.addAll( getAdditionalSchemas() );
            if( "PATCH".equals( request.getMethod() ) )
            {
                allSchemas.add( PatchOperationRequest.class );
            }
            for( String schema : schemas )
            {
                // Unknown schema ids are skipped silently. The first class with a matching id
                // wins.
                Class<?> clazz = allSchemas.stream().filter( s -> schema.equals( SCIMSchema.getSCIMSchemaIDForClass( s ) ) ).findFirst().orElse( null );
                if( clazz != null )
                {
                    HashMap<String, Class<?>> detailMapping = new HashMap<>();
                    // The main schema, and every schema of a PATCH request, is read from the whole
                    // body. An extension schema is read from the nested object under its id. If
                    // that nested object is missing, a null entry is added.
                    Map<String, Object> schemaData = schemaId.equals( schema ) || "PATCH".equals( request.getMethod() ) ? data : (Map<String, Object>)data.get( schema );
                    // The map is converted to the schema class by a round trip through a JSON
                    // string.
                    SCIMSchema obj = schemaData != null ? (SCIMSchema)new Json().fromJson( new Json().toJson( schemaData ), clazz, detailMapping ) : null;
                    scimData.add( obj );
                }
            }
        }

        List<? extends SCIMSchema> result = handleWithTokens( request, response, scimData, PathTokenizer.originalTokensFor( request.getPathInfo(), tokens ), multiToken );
        // Raw handlers write their own output. Their result is returned without filtering or
        // serialization.
        if( isRawResponse() )
        {
            return result;
        }
        HashMap<String, Object> resultMap = buildResponse( request, schemaClass, scimData, result );

        // A null result writes no body and returns null.
        if( resultMap != null )
        {
            response.setCharacterEncoding( StandardCharsets.UTF_8.name() );
            String json = new Json().toJson( resultMap );
            response.getOutputStream().write( json.getBytes( StandardCharsets.UTF_8 ) );
        }
        return resultMap;
    }

    /**
     * Builds a response for the given schemaClass, data and result
     * @param request request to request from
     * @param schemaClass class with the data destination
     * @param data data to get the parameters from
     * @param result list with target data
     * @return result map that was build
     */
    public static HashMap<String, Object> buildResponse( HttpServletRequest request, Class<? extends SCIMSchema> schemaClass,
                                                         List<? extends SCIMSchema> data, List<? extends SCIMSchema> result )
    {
        // A null result means the handler has already answered.
        if( result == null )
        {
            return null;
        }
        List<String> schemas = new ArrayList<>();
        String mainSchema = SCIMSchema.getSCIMSchemaIDForClass( schemaClass );
        // The primary object is the first result of the main schema, or a list response. Without
        // one this throws NoSuchElementException.
        SCIMSchema scimSchema = result.stream().filter( s -> mainSchema.equals( s.getExtensionName() ) || s instanceof ListResponse ).findFirst().orElseThrow();
        String json = new Json().toJson( scimSchema );
        schemas.add( scimSchema.getExtensionName() );
        HashMap<String, Object> resultMap = (HashMap<String, Object>)new Json().fromJson( json, HashMap.class, String.class, Object.class );
        if( resultMap == null )
        {
            throw new IllegalArgumentException( "The primary result schema can not be seralized." );
        }
        // A LinkedHashMap keeps the primary attributes first. Extension objects and "schemas" are
        // appended after them.
        HashMap<String, Object> mainResult = new LinkedHashMap<>();
        mainResult.putAll( resultMap );
        // List responses are not filtered at the top level, since retaining selected keys would
        // drop the list's own keys such as its resources.
        if( !( scimSchema instanceof ListResponse ) )
        {
            applyAttributeFilter( request, schemaClass, data, mainResult );
        }
        // Every other result is filtered with the main schema's attribute rules. It is added under
        // its extension name only if something is left.
        result.stream().filter( s -> !scimSchema.equals( s ) ).forEach( schema -> {
            String s = new Json().toJson( schema );
            HashMap<String, Object> map = (HashMap<String, Object>)new Json().fromJson( s, HashMap.class, String.class, Object.class );

            applyAttributeFilter( request, schemaClass, data, map );

            // don't write empty schemas
            if( map != null && map.size() != 0 )
            {
                mainResult.put( schema.getExtensionName(), map );
                schemas.add( schema.getExtensionName() );
            }
        } );
        // "schemas" holds the primary id followed by each extension written, in result order.
        mainResult.put( "schemas", schemas );
        return mainResult;
    }

    /**
     * Recursively collects all attribute names with the given returned type.
     */
    private static Set<String> collectAttributeNames( List<SchemaAttribute> attributes, Returned of, String prefix )
    {
        // A missing attribute list yields an empty set.
        Set<String> attributeNames = new HashSet<>();
        if( attributes == null )
        {
            return attributeNames;
        }
        for( SchemaAttribute attr : attributes )
        {
            if( attr.getReturned() == of )
            {
                // A sub-attribute is recorded as "parent.child", e.g. "name" with sub-attribute
                // "givenName" gives "name.givenName".
                attributeNames.add( prefix + attr.getName() );
            }
            attributeNames.addAll( collectAttributeNames( attr.getSubAttributes(), of, attr.getName() + "." ) );
        }
        return attributeNames;
    }

    /**
     * Filters response attributes based on the "attributes" and "excludedAttributes" request parameters.
     */
    private static void applyAttributeFilter( @Nonnull HttpServletRequest request,
                                              Class<? extends SCIMSchema> schemaClass,
                                              List<? extends SCIMSchema> data,
                                              Map<String, Object> mainResult )
    {
        String attributesParam = request.getParameter( "attributes" );
        String excludedParam = request.getParameter( "excludedAttributes" );

        Set<String> attributeSelection = new HashSet<>();
        Set<String> excludedAttributes = new HashSet<>();

        if( attributesParam != null )
        {
            // Comma-separated and not trimmed. Empty items are dropped, e.g. "userName,,emails"
            // gives {userName, emails}.
            attributeSelection.addAll( Arrays.asList( attributesParam.split( "[,]" ) ).stream().filter( a -> a.length() > 0 ).collect( Collectors.toSet() ) );
        }
        if( excludedParam != null )
        {
            excludedAttributes.addAll( Arrays.asList( excludedParam.split( "[,]" ) ).stream().filter( a -> a.length() > 0 ).collect( Collectors.toSet() ) );
        }

        // Without either parameter only the attributes with returned=never are removed.
        if( attributeSelection.size() == 0 && excludedAttributes.size() == 0 )
        {
            filterAttributes( mainResult, collectAttributeNames( SchemaDataResponse.from( schemaClass ).getAttributes(), Returned.Never, "" ), attributeSelection );
            return;
        }

        // selected attributes are never excluded
        excludedAttributes.removeAll( attributeSelection );

        SchemaDataResponse schemaData = SchemaDataResponse.from( schemaClass );
        String method = request.getMethod();
        // Attributes with returned=request are added to the selection only for modifying methods.
        if( "PUT".equals( method ) || "PATCH".equals( method ) || "POST".equals( method ) )
        {
            // for modifying requests the attributes with "returned=Request" are included
            attributeSelection.addAll( collectAttributeNames( schemaData.getAttributes(), Returned.Request, "" ) );
        }
        if( attributeSelection.size() > 0 )
        {
            // If attribute selection is given, always return all attributes with
            // returned=Always, even if not in the selection.
            attributeSelection.addAll( collectAttributeNames( schemaData.getAttributes(), Returned.Always, "" ) );
        }
        // In any case, never return attributes with "returned=Never",
        // even if they are in the attribute selection.
        excludedAttributes.addAll( collectAttributeNames( schemaData.getAttributes(), Returned.Never, "" ) );

        // Exclusions are applied before the selection, so a key in both sets is removed.
        filterAttributes( mainResult, excludedAttributes, attributeSelection );
    }

    /**
     * Recursively filters a map by removing excluded keys and keeping only selected keys.
     *
     * @param mainResult the map to filter (modified in place)
     * @param excluded   attribute paths to remove
     * @param selection  attribute paths to keep; if empty, no inclusion filtering is applied
     */
    public static void filterAttributes( @Nonnull Map<String, Object> mainResult,
                                         @Nonnull Set<@Nonnull String> excluded,
                                         @Nonnull Set<@Nonnull String> selection )
    {
        // Keys are compared as whole strings. A nested map gets the paths below its key, e.g.
        // "name.givenName" gives "givenName" for the map under "name".
        excluded.forEach( mainResult::remove );
        if( selection.size() > 0 )
        {
            // A key is kept when it or a path below it is selected.
            mainResult.keySet().removeIf( key -> !selection.contains( key ) && selection.stream().noneMatch( path -> path.startsWith( key + "." ) ) );
        }
        // Only nested maps are descended into. Lists, and maps inside lists, are left as they are.
        for( Map.Entry<String, Object> entry : mainResult.entrySet() )
        {
            if( entry.getValue() instanceof Map )
            {
                String prefix = entry.getKey() + ".";
                // A selected key keeps all of its sub-attributes.
                Set<String> subSelection = selection.contains( entry.getKey() ) ? new HashSet<>() : pathsBelow( selection, prefix );
                filterAttributes( (Map<String, Object>)entry.getValue(), pathsBelow( excluded, prefix ), subSelection );
            }
        }
    }

    /**
     * Returns the paths that start with the prefix, without it; "name." gives "givenName" for
     * "name.givenName".
     */
    private static Set<String> pathsBelow( Set<String> paths, String prefix )
    {
        return paths.stream().filter( path -> path.startsWith( prefix ) ).map( path -> path.substring( prefix.length() ) ).collect( Collectors.toSet() );
    }

    /**
     * Handle the given request
     * 
     * @param request  the current http request
     * @param response the http response
     * @param data     data supplied as input (POST)
     * @param tokens   the path tokens
     * @param multi    true if more then one path element is given
     * @return data structures result
     * @throws IOException if an I/O error occurred.
     */
    public @Nullable List<? extends SCIMSchema> handleWithTokens( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                                  @Nonnull List<? extends SCIMSchema> data, List<String> tokens, boolean multi)
        throws IOException
    {
        // The default ignores the path tokens. Subclasses override either this method or
        // handleRequest.
        return handleRequest( request, response, data, multi );
    }

    /**
     * Handle the given request
     * 
     * @param request  the current http request
     * @param response the http response
     * @param data     data supplied as input (POST)
     * @param multi    true if more then one path element is given
     * @return data structures result
     * @throws IOException if an I/O error occurred.
     */
    public @Nullable List<? extends SCIMSchema> handleRequest( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                               @Nonnull List<? extends SCIMSchema> data, boolean multi)
        throws IOException
    {
        // Reached only when a subclass overrides neither handle method.
        throw new IllegalArgumentException( "One of the handle methods has to be implemented." );
    }

    /**
     * Additional schemas that can be used but not from the main class
     * @return list of additional scim schema classes
     */
    public @Nonnull List<Class<? extends SCIMSchema>> getAdditionalSchemas()
    {
        // Overridden to accept extension schema ids listed in a request's "schemas".
        return Collections.emptyList();
    }

    /**
     * @return SCIMSchema class the handler is used for
     */
    public @Nonnull Class<? extends SCIMSchema> getSchemaClass()
    {
        return schemaClass;
    }

    /**
     * @return id of the schema
     */
    public @Nonnull String getSchemaId()
    {
        return schemaId;
    }

    /**
     * Some responses do not use the SCIM data classes
     * @return false by default
     */
    public boolean isRawResponse()
    {
        // When true, processRequest returns the handler result without building or writing a JSON
        // body.
        return false;
    }

    /**
     * Indicates if the result should be sent as JSON response by the base handler
     * @return false by default
     */
    public boolean shouldSendJsonResponse()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                          @Nullable HashMap<String, Object> data, @Nonnull List<String> tokens, boolean multiToken )
        throws IOException
    {
        // Every HTTP method goes through processRequest, which enforces the logged-in user check.
        return processRequest( request, response, data, tokens, multiToken );
    }

}
