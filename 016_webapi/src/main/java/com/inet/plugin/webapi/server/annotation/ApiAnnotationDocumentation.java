/*
 * Builds HTML help pages and a side-navigation tree from the endpoints held by
 * ApiEndpointRegistry. For a help request, the path is normalized into segments and matched
 * against every route template. The matching routes become an OpenAPI model through
 * ApiOpenApiContributor, and that model drives the operation sections, the parameter, body and
 * response tables, the examples, the error note and the schema blocks, all appended to one
 * StringBuilder. Schemas reachable from the operations are collected first, so type cells and the
 * final pass over data-type markers link only to schema blocks the page renders. The tree walks
 * each route template segment by segment into nested insertion-ordered maps and converts them into
 * WebAPISidenavigationTreeEntry objects; both help and tree can leave out endpoints whose
 * registration reports unavailable.
 */
package com.inet.plugin.webapi.server.annotation;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.server.data.WebAPISidenavigationTreeEntry;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem.HttpMethod;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Renders generated help pages and navigation trees for annotation-based Web API endpoints.
 */
@InternalApi
public final class ApiAnnotationDocumentation {

    /**
     * Holds only static helpers, so no instances are created.
     */
    private ApiAnnotationDocumentation() {
    }

    /**
     * Renders the help page for endpoints of available modules only; the endpoint table links to
     * plain /api paths. Returns null when the path cannot be normalized or the registry does not
     * claim it.
     */
    @Nullable
    public static String renderHelp( @Nullable String pathInfo ) {
        return renderHelpInternal( pathInfo, true, false );
    }

    /**
     * Renders help over all endpoints, including those of unavailable modules; the endpoint table
     * links to /help pages keyed by annotation keys and carries a data-contextid attribute.
     */
    @Nullable
    static String renderFullHelp( @Nullable String pathInfo ) {
        return renderHelpInternal( pathInfo, false, true );
    }

    @Nullable
    private static String renderHelpInternal( @Nullable String pathInfo, boolean onlyAvailable, boolean fullHelp ) {
        ApiEndpointRegistry registry = ApiEndpointRegistry.getInstance();
        List<String> segments;
        try {
            // Adds a leading slash so the normalizer always gets an absolute path, e.g.
            // "reports/list" becomes "/reports/list"; null and already absolute input pass
            // unchanged.
            String normalizedInput = pathInfo == null || pathInfo.startsWith( "/" ) ? pathInfo : "/" + pathInfo;
            segments = ApiPathNormalizer.request( normalizedInput );
        } catch( RuntimeException e ) {
            return null;
        }

        // Paths the registry does not claim produce no page here.
        if( !registry.ownsContext( segments ) ) {
            return null;
        }

        List<RouteDescriptor> routes = new ArrayList<>();
        // Collects every operation whose template has the same segment count as the request and
        // agrees on each static segment.
        for( EndpointDescriptor endpoint : registry.getDefinitions() ) {
            if( onlyAvailable && !isModuleAvailable( endpoint ) ) {
                continue;
            }
            for( RouteDescriptor route : endpoint.getOperations() ) {
                if( matchesTemplate( route.template(), segments ) ) {
                    routes.add( route );
                }
            }
        }
        // Sorting by display template, then routePath, makes the output stable; the first route
        // after sorting decides the title, the shown path and the group description.
        routes.sort( Comparator.comparing( (RouteDescriptor route) -> route.template().display() )
                               .thenComparing( RouteDescriptor::routePath ) );

        // With no exact match the shown path is rebuilt from the request, e.g. segments
        // ["reports","list"] give "/api/reports/list" and no segments give "/api"; otherwise the
        // first route's display template is used.
        String routeTemplate = routes.isEmpty() ? (segments.isEmpty() ? "/api" : "/api/" + String.join( "/", segments ))
                                                : "/api" + routes.get( 0 ).template().display();

        StringBuilder content = new StringBuilder( 1024 );
        content.append( "<h1 id=\"annotation-web-api\">" )
               .append( escapeHtml( resolveTitle( routes, segments, registry ) ) )
               .append( "</h1><div class=\"level1\"><p><code>" )
               .append( escapeHtml( routeTemplate ) )
               .append( "</code></p>" );
        String groupDescription = getGroupDescription( routes );
        if( !groupDescription.isBlank() ) {
            appendDescription( content, groupDescription );
        }
        content.append( "</div>" );
        // Only when no route matches exactly does the page list the endpoints under the requested
        // path, so a prefix path still gets a useful overview.
        if( routes.isEmpty() ) {
            appendEndpointTable( content, registry, segments, onlyAvailable, fullHelp );
        }

        // The route list may be empty here, so the model can lack paths, which is why the paths
        // are checked for null below.
        OpenAPI requestedPath = ApiOpenApiContributor.buildOpenApi( routes );
        // Computed before any table is written, because type cells decide from this set whether to
        // emit a link to a schema block.
        Set<String> referencedSchemas = collectReferencedSchemas( requestedPath );
        if( requestedPath.getPaths() != null ) {
            // Paths are sorted by key and methods by enum name (DELETE, GET, PATCH, POST, PUT),
            // and each operation receives the routes whose display template equals the path key
            // and whose routePath equals the method name.
            requestedPath.getPaths().entrySet().stream()
                         .sorted( Map.Entry.comparingByKey() )
                         .forEach( pathEntry -> pathEntry.getValue().readOperationsMap().entrySet().stream()
                                                         .sorted( Comparator.comparing( methodEntry -> methodEntry.getKey().name() ) )
                                                         .forEach( methodEntry -> appendOperation( content,
                                                                                                   pathEntry.getKey(),
                                                                                                   methodEntry.getKey(),
                                                                                                   methodEntry.getValue(),
                                                                                                   requestedPath.getComponents(),
                                                                                                   referencedSchemas,
                                                                                                   routes.stream()
                                                                                                         .filter( route -> route.template().display().equals( pathEntry.getKey() ) &&
                                                                                                                           route.routePath().equals( methodEntry.getKey().name() ) )
                                                                                                         .toList() ) ) );
        }
        // The link pass comes last because it reparses the complete page and needs every data-type
        // marker to be present.
        appendCommonErrors( content, requestedPath, referencedSchemas );
        appendSchemas( content, requestedPath.getComponents(), referencedSchemas );
        return linkTypeReferences( content.toString(), referencedSchemas );
    }

    @Nonnull
    public static String applyHelpPageFrame( @Nonnull String helpPage, @Nonnull String bodyHtml ) {
        Document doc = Jsoup.parse( helpPage );
        Element content = doc.selectFirst( "div.dokuwiki" );
        if( content == null ) {
            return "<div class=\"dokuwiki\">" + bodyHtml + "</div>";
        }
        content.html( bodyHtml );
        return doc.body().html();
    }

    @Nonnull
    public static List<WebAPISidenavigationTreeEntry> createTree() {
        return buildTree( true );
    }

    @Nonnull
    static List<WebAPISidenavigationTreeEntry> createUnfilteredTree() {
        return buildTree( false );
    }

    @Nonnull
    private static List<WebAPISidenavigationTreeEntry> buildTree( boolean onlyAvailable ) {
        // Insertion order is kept, and since routes are added sorted by display template, siblings
        // appear in that order.
        Map<String, NavigationNode> rootChildren = new LinkedHashMap<>();
        ApiEndpointRegistry registry = ApiEndpointRegistry.getInstance();
        registry.getDefinitions().stream()
                .filter( endpoint -> !onlyAvailable || isModuleAvailable( endpoint ) )
                .flatMap( endpoint -> endpoint.getOperations().stream() )
                .sorted( Comparator.comparing( route -> route.template().display() ) )
                .forEach( route -> addTreeRoutes( rootChildren, route.template(), registry ) );
        // Each root node converts itself and its descendants into navigation entries.
        return rootChildren.values().stream()
                           .map( NavigationNode::buildEntry )
                           .toList();
    }

    /**
     * A registration that throws is treated as unavailable, so one failing module hides its
     * endpoints instead of breaking the whole page or tree.
     */
    private static boolean isModuleAvailable( @Nonnull EndpointDescriptor endpoint ) {
        try {
            return endpoint.getRegistration().isAvailable();
        } catch( RuntimeException e ) {
            return false;
        }
    }

    /**
     * Variable segments match any value and static segments are compared after key normalization,
     * e.g. a template reports/{id} matches ["reports","42"] but neither ["reports"] nor
     * ["reports","42","x"].
     */
    private static boolean matchesTemplate( @Nonnull ApiRouteTemplate template, @Nonnull List<String> segments ) {
        if( segments.size() != template.size() ) {
            return false;
        }
        for( int i = 0; i < segments.size(); i++ ) {
            ApiRouteTemplate.ApiRouteSegment routeSegment = template.segments().get( i );
            if( !routeSegment.isVariable() &&
                    !ApiPathNormalizer.normalizeKey( routeSegment.getStaticText() ).equals( ApiPathNormalizer.normalizeKey( segments.get( i ) ) ) ) {
                return false;
            }
        }
        return true;
    }

    @Nonnull
    private static String getGroupDescription( @Nonnull List<RouteDescriptor> routes ) {
        if( routes.isEmpty() ) {
            return "";
        }
        return routes.get( 0 ).namer().getParameterNames().description();
    }

    @Nonnull
    private static String resolveTitle( @Nonnull List<RouteDescriptor> routes, @Nonnull List<String> segments, @Nonnull ApiEndpointRegistry registry ) {
        if( !routes.isEmpty() ) {
            EndpointDescriptor namer = routes.get( 0 ).namer();
            ApiEndpoint apiEndpoint = namer.getEndpointClass().getDeclaredAnnotation( ApiEndpoint.class );
            if( apiEndpoint != null && !apiEndpoint.title().isBlank() ) {
                return apiEndpoint.title().trim();
            }
            List<ApiRouteTemplate.ApiRouteSegment> templateSegments = namer.getEndpointTemplate().segments();
            // Scanning from the end picks the most specific static segment, e.g.
            // reports/{id}/pages yields "Pages".
            for( int i = templateSegments.size() - 1; i >= 0; i-- ) {
                ApiRouteTemplate.ApiRouteSegment routeSegment = templateSegments.get( i );
                if( !routeSegment.isVariable() ) {
                    return toTitleCase( routeSegment.getStaticText() );
                }
            }
        }
        if( segments.size() == 1 ) {
            String contextTitle = resolveContextTitle( segments.get( 0 ), registry );
            // resolveContextTitle returns "/" plus the context id when no display name exists, so
            // a leading slash means no better title was found.
            if( !contextTitle.startsWith( "/" ) ) {
                return contextTitle;
            }
        }
        return segments.isEmpty() ? "Web API" : toTitleCase( segments.get( segments.size() - 1 ) );
    }

    @Nonnull
    private static String toTitleCase( @Nonnull String value ) {
        return Arrays.stream( value.split( "[-_]" ) )
                     .filter( part -> !part.isEmpty() )
                     .map( part -> Character.toUpperCase( part.charAt( 0 ) ) + part.substring( 1 ) )
                     .collect( Collectors.joining( " " ) );
    }

    private static void appendEndpointTable( @Nonnull StringBuilder output, @Nonnull ApiEndpointRegistry registry,
                                             @Nonnull List<String> requestedSegments, boolean onlyAvailable, boolean fullHelp ) {
        List<EndpointRow> rows = registry.collectTemplateEntries( requestedSegments, onlyAvailable ).stream()
                                         .map( route -> {
                                             ApiRouteTemplate template = route.template();
                                             String helpPath = buildRoutePath( template, template.size(), fullHelp );
                                             EndpointDescriptor endpoint = route.definition();
                                             return new EndpointRow( buildPath( template, template.size() ),
                                                                     helpPath,
                                                                     fullHelp ? helpPath.substring( "/help/".length() ) : null,
                                                                     endpoint == null ? "" : extractSummary( endpoint.getParameterNames().description() ) );
                                         } )
                                         .toList();
        // An empty list still produces a section, so a claimed path never yields a page without
        // any body below the title.
        if( rows.isEmpty() ) {
            output.append( "<h2 id=\"operations\">Operations</h2><div class=\"level2\"><p>No operations are defined directly at this path.</p></div>" );
            return;
        }

        output.append( "<h2 id=\"endpoints\">Endpoints</h2><div class=\"level2\">" )
              .append( "<p>The following endpoints are available:</p>" )
              .append( "<div class=\"table \"><table class=\"inline\">" )
              .append( "<thead><tr class=\"row0\"><th class=\"col0 leftalign\">Endpoint</th><th class=\"col1 leftalign\">Description</th></tr></thead><tbody>" );
        // Starts at 1 because row0 is the header row.
        int rowIndex = 1;
        for( EndpointRow row : rows ) {
            appendRowStart( output, rowIndex++ );
            output.append( "<td class=\"leftalign\"><a href=\"" ).append( escapeHtml( row.url() ) ).append( '"' );
            if( row.contextId() != null ) {
                output.append( " data-contextid=\"" )
                      .append( escapeHtml( row.contextId() ) )
                      .append( '"' );
            }
            output.append( "><code>" )
                  .append( escapeHtml( row.path() ) )
                  .append( "</code></a></td>" );
            // The description is already rendered HTML, and appendCell renders non-code text
            // through DescriptionRenderer.
            appendCell( output, row.description(), false );
            output.append( "</tr>" );
        }
        output.append( "</tbody></table></div>" )
              .append( "</div>" );
    }

    @Nonnull
    private static String buildPath( @Nonnull ApiRouteTemplate template, int segmentCount ) {
        String path = template.segments().subList( 0, segmentCount ).stream()
                           .map( segment -> segment.isVariable() ? "<" + segment.getVariableName() + ">" : segment.getStaticText() )
                           .collect( Collectors.joining( "/" ) );
        return "/api/" + path;
    }

    @Nonnull
    private static String buildRoutePath( @Nonnull ApiRouteTemplate template, int segmentCount, boolean fullHelp ) {
        String wikiPath = template.segments().subList( 0, segmentCount ).stream()
                           .map( segment -> segment.isVariable() ? toPathParamSegment( segment.getVariableName() ) : segment.getStaticText() )
                           .collect( Collectors.joining( "/" ) );
        return fullHelp ? "/help/" + toAnnotationKey( wikiPath.replace( "/", "\u00a7\u00a7" ) )
                        : "/api/" + wikiPath;
    }

    @Nonnull
    static String toAnnotationKey( @Nonnull String path ) {
        return "webapi.annotation." + path;
    }

    @Nonnull
    private static String extractSummary( @Nonnull String description ) {
        String rendered = DescriptionRenderer.render( description );
        int paragraphEnd = rendered.indexOf( "</p>" );
        return paragraphEnd < 0 ? rendered : rendered.substring( 0, paragraphEnd + "</p>".length() );
    }

    private static void appendOperation( @Nonnull StringBuilder output, @Nonnull String path, @Nonnull HttpMethod method,
                                         @Nonnull Operation operation, @Nonnull Components components,
                                         @Nonnull Set<String> referencedSchemas,
                                         @Nonnull List<RouteDescriptor> matchingRoutes ) {
        String title = method.name() + " /api" + path;
        // The hidden marker precedes the heading, so it sits directly before the section it
        // describes.
        appendMultipartMarker( output, method, operation );
        output.append( "<h2 id=\"" ).append( toAnchorId( title, "" ) ).append( "\">" )
              .append( escapeHtml( title ) ).append( "</h2><div class=\"level2\">" );
        if( operation.getDescription() != null && !operation.getDescription().isBlank() ) {
            appendDescription( output, operation.getDescription() );
        }
        output.append( "</div>" );
        appendParameters( output, operation, components, referencedSchemas );
        appendRequestBody( output, operation, components, referencedSchemas );
        appendResponses( output, operation, components, referencedSchemas );
        appendExamples( output, method, path, operation, components, matchingRoutes );
    }

    private static void appendMultipartMarker( @Nonnull StringBuilder output, @Nonnull HttpMethod method,
                                               @Nonnull Operation operation ) {
        if( operation.getRequestBody() == null || operation.getRequestBody().getContent() == null ) {
            return;
        }
        MediaType multipart = operation.getRequestBody().getContent().get( "multipart/form-data" );
        if( multipart == null || multipart.getSchema() == null || multipart.getSchema().getProperties() == null ) {
            return;
        }
        List<String> uploadFields = new ArrayList<>();
        boolean jsonField = false;
        for( Map.Entry<String, Schema> property : ((Schema<?>)multipart.getSchema()).getProperties().entrySet() ) {
            if( "json".equals( property.getKey() ) ) {
                jsonField = true;
            } else {
                uploadFields.add( property.getKey() + (property.getValue() instanceof ArraySchema ? "[]" : "") );
            }
        }
        output.append( "<span class=\"annotation-webapi-multipart\" hidden data-method=\"" )
              .append( method.name() )
              .append( "\" data-json=\"" )
              .append( jsonField )
              .append( "\" data-upload-fields=\"" )
              .append( escapeHtml( String.join( ",", uploadFields ) ) )
              .append( "\"></span>" );
    }

    private static void appendParameters( @Nonnull StringBuilder output, @Nonnull Operation operation,
                                          @Nonnull Components components, @Nonnull Set<String> referencedSchemas ) {
        if( operation.getParameters() == null || operation.getParameters().isEmpty() ) {
            return;
        }
        appendTableHeader( output, operation.getOperationId() + "-parameters", "Parameters", "Name", "Location", "Type", "Required", "Description" );
        int rowIndex = 1;
        for( Parameter parameter : operation.getParameters() ) {
            appendRowStart( output, rowIndex++ );
            appendCell( output, parameter.getName(), true );
            appendCell( output, parameter.getIn(), false );
            appendTypeCell( output, parameter.getSchema(), components, referencedSchemas );
            appendCell( output, Boolean.TRUE.equals( parameter.getRequired() ) ? "yes" : "no", false );
            appendCell( output, parameter.getDescription(), false );
            output.append( "</tr>" );
        }
        appendTableFooter( output );
    }

    private static void appendRequestBody( @Nonnull StringBuilder output, @Nonnull Operation operation,
                                           @Nonnull Components components, @Nonnull Set<String> referencedSchemas ) {
        if( operation.getRequestBody() == null || operation.getRequestBody().getContent() == null ) {
            return;
        }
        appendTableHeader( output, operation.getOperationId() + "-request-body", "Request Body", "Content Type", "Schema", "Required", "Description" );
        int rowIndex = 1;
        for( Map.Entry<String, MediaType> entry : operation.getRequestBody().getContent().entrySet() ) {
            appendRowStart( output, rowIndex++ );
            appendCell( output, entry.getKey(), true );
            appendTypeCell( output, entry.getValue().getSchema(), components, referencedSchemas );
            appendCell( output, Boolean.TRUE.equals( operation.getRequestBody().getRequired() ) ? "yes" : "no", false );
            appendCell( output, operation.getRequestBody().getDescription(), false );
            output.append( "</tr>" );
        }
        appendTableFooter( output );
    }

    private static void appendResponses( @Nonnull StringBuilder output, @Nonnull Operation operation,
                                         @Nonnull Components components, @Nonnull Set<String> referencedSchemas ) {
        if( operation.getResponses() == null || operation.getResponses().isEmpty() ) {
            return;
        }
        appendTableHeader( output, operation.getOperationId() + "-response", "Response", "Status", "Content Type", "Schema", "Description" );
        int rowIndex = 1;
        for( Map.Entry<String, ApiResponse> entry : operation.getResponses().entrySet() ) {
            if( !entry.getKey().startsWith( "2" ) ) {
                continue;
            }
            ApiResponse response = entry.getValue();
            Content content = response.getContent();
            // A success response without content still gets one row, with dashes for content type
            // and schema.
            if( content == null || content.isEmpty() ) {
                appendRowStart( output, rowIndex++ );
                appendCell( output, entry.getKey(), true );
                appendCell( output, null, false );
                appendCell( output, null, false );
                appendCell( output, response.getDescription(), false );
                output.append( "</tr>" );
                continue;
            }
            for( Map.Entry<String, MediaType> mediaType : content.entrySet() ) {
                appendRowStart( output, rowIndex++ );
                appendCell( output, entry.getKey(), true );
                appendCell( output, mediaType.getKey(), true );
                appendTypeCell( output, mediaType.getValue().getSchema(), components, referencedSchemas );
                appendCell( output, response.getDescription(), false );
                output.append( "</tr>" );
            }
        }
        appendTableFooter( output );
    }

    private static void appendExamples( @Nonnull StringBuilder output, @Nonnull HttpMethod method,
                                        @Nonnull String path, @Nonnull Operation operation,
                                        @Nonnull Components components,
                                        @Nonnull List<RouteDescriptor> matchingRoutes ) {
        List<ExampleRenderer.RenderedExample> examples;
        examples = ExampleRenderer.renderExamples( method.name(), path, operation, matchingRoutes, components );
        for( ExampleRenderer.RenderedExample example : examples ) {
            // A format suffix appears only when there is more than one example and the format is
            // not blank, e.g. two examples with format "x" give "Example Request - X".
            String title = examples.size() == 1 || example.format().isBlank() ? "Example Request"
                                                                              : "Example Request - " + example.format().toUpperCase();
            output.append( "<h3 id=\"" ).append( toAnchorId( operation.getOperationId(), example.format() ) ).append( "\">" )
                  .append( escapeHtml( title ) ).append( "</h3>" )
                  .append( "<div class=\"level3\"><pre class=\"code bash\">" )
                  .append( escapeHtml( example.body() ) )
                  .append( "</pre></div>" );
        }
    }

    private static void appendCommonErrors( @Nonnull StringBuilder output, @Nonnull OpenAPI requestedPath,
                                            @Nonnull Set<String> referencedSchemas ) {
        boolean hasErrorResponse = requestedPath.getPaths() != null &&
                requestedPath.getPaths().values().stream()
                             .flatMap( item -> item.readOperations().stream() )
                             .anyMatch( operation -> operation.getResponses() != null &&
                                     operation.getResponses().keySet().stream().anyMatch( status -> !status.startsWith( "2" ) ) );
        if( !hasErrorResponse ) {
            return;
        }
        output.append( "<h2 id=\"common-error-responses\">Common Error Responses</h2>" )
              .append( "<div class=\"level2\"><p>" )
              .append( "The status codes <code>400</code>, <code>403</code>, <code>404</code>, <code>405</code>, " )
              .append( "<code>406</code>, <code>409</code>, <code>413</code>, <code>415</code>, and <code>500</code> use the same " );
        // Links ApiError to its schema block only when that schema is both referenced and defined;
        // otherwise plain code text is written.
        appendSchemaLink( output, "ApiError", requestedPath.getComponents(), referencedSchemas );
        output.append( " JSON error format:" ).append( "</p>" )
              .append( "<pre class=\"code json\">" )
              .append( "{\n    &quot;status&quot;: 404,\n    &quot;code&quot;: &quot;route_not_found&quot;,\n" )
              .append( "    &quot;message&quot;: &quot;The requested API route does not exist.&quot;,\n    &quot;details&quot;: []\n}" )
              .append( "</pre></div>" );
    }

    @Nonnull
    private static Set<String> collectReferencedSchemas( @Nonnull OpenAPI openApi ) {
        Set<String> referenced = new LinkedHashSet<>();
        Components components = openApi.getComponents();
        if( openApi.getPaths() == null || components == null || components.getSchemas() == null ) {
            return referenced;
        }
        // Identity set guards against endless recursion on self-referencing schemas.
        Set<Schema<?>> visited = Collections.newSetFromMap( new IdentityHashMap<>() );
        Map<String, Schema> schemas = components.getSchemas();
        openApi.getPaths().values().stream()
               .flatMap( pathItem -> pathItem.readOperations().stream() )
               .forEach( operation -> {
                   if( operation.getParameters() != null ) {
                       operation.getParameters().forEach( parameter -> collectSchemaRefs( parameter.getSchema(), schemas, referenced, visited ) );
                   }
                   if( operation.getRequestBody() != null && operation.getRequestBody().getContent() != null ) {
                       operation.getRequestBody().getContent().values()
                                .forEach( mediaType -> collectSchemaRefs( mediaType.getSchema(), schemas, referenced, visited ) );
                   }
                   if( operation.getResponses() != null ) {
                       operation.getResponses().values().stream()
                                .map( ApiResponse::getContent )
                                .filter( content -> content != null )
                                .flatMap( content -> content.values().stream() )
                                .forEach( mediaType -> collectSchemaRefs( mediaType.getSchema(), schemas, referenced, visited ) );
                   }
               } );
        return referenced;
    }

    @SuppressWarnings( { "rawtypes", "unchecked" } )
    private static void collectSchemaRefs( @Nullable Schema<?> schema, @Nonnull Map<String, Schema> schemas,
                                           @Nonnull Set<String> referenced, @Nonnull Set<Schema<?>> visited ) {
        // The visited set compares by identity, so each schema object is walked once, which also
        // stops cycles such as A referring to B referring to A.
        if( schema == null || !visited.add( schema ) ) {
            return;
        }
        // A reference counts only if its name exists in the components map; a name already
        // recorded is not walked again.
        String refName = refName( schema );
        if( refName != null ) {
            Schema<?> target = schemas.get( refName );
            if( target != null && referenced.add( refName ) ) {
                collectSchemaRefs( target, schemas, referenced, visited );
            }
            // A reference schema is not inspected further, since its target was handled above.
            return;
        }
        // Inline schemas are searched through properties, items, allOf, anyOf, oneOf, not and
        // schema-valued additionalProperties; a Boolean additionalProperties is skipped.
        if( schema.getProperties() != null ) {
            schema.getProperties().values().forEach( property -> collectSchemaRefs( property, schemas, referenced, visited ) );
        }
        collectSchemaRefs( schema.getItems(), schemas, referenced, visited );
        if( schema.getAllOf() != null ) {
            schema.getAllOf().forEach( child -> collectSchemaRefs( child, schemas, referenced, visited ) );
        }
        if( schema.getAnyOf() != null ) {
            schema.getAnyOf().forEach( child -> collectSchemaRefs( child, schemas, referenced, visited ) );
        }
        if( schema.getOneOf() != null ) {
            schema.getOneOf().forEach( child -> collectSchemaRefs( child, schemas, referenced, visited ) );
        }
        collectSchemaRefs( schema.getNot(), schemas, referenced, visited );
        if( schema.getAdditionalProperties() instanceof Schema<?> additionalProperties ) {
            collectSchemaRefs( additionalProperties, schemas, referenced, visited );
        }
    }

    private static void appendSchemas( @Nonnull StringBuilder output, @Nonnull Components components,
                                       @Nonnull Set<String> referencedSchemas ) {
        if( referencedSchemas.isEmpty() || components.getSchemas() == null ) {
            return;
        }
        output.append( "<h2 id=\"schemas\">Schemas</h2><div class=\"level2\">" )
              .append( "<p>Request and response schemas used on this page.</p>" )
              .append( "</div>" );
        for( String refName : referencedSchemas ) {
            Schema<?> schema = components.getSchemas().get( refName );
            if( schema == null ) {
                continue;
            }
            output.append( "<h3 id=\"" ).append( schemaAnchor( refName ) ).append( "\">" )
                  .append( escapeHtml( schemaTitle( refName, components ) ) ).append( "</h3>" )
                  .append( "<div class=\"level3\">" );
            if( schema.getDescription() != null && !schema.getDescription().isBlank() ) {
                appendDescription( output, schema.getDescription() );
            }
            appendSchemaBody( output, schema, components, referencedSchemas );
            output.append( "</div>" );
        }
    }

    private static void appendSchemaBody( @Nonnull StringBuilder output, @Nonnull Schema<?> schema,
                                          @Nonnull Components components, @Nonnull Set<String> referencedSchemas ) {
        boolean hasProperties = schema.getProperties() != null && !schema.getProperties().isEmpty();
        boolean hasMapValues = schema.getAdditionalProperties() instanceof Schema<?>;
        if( !hasProperties && !hasMapValues ) {
            output.append( "<p>Type: <code>" )
                  .append( describeType( schema, components, referencedSchemas ) )
                  .append( "</code></p>" );
            return;
        }
        output.append( "<div class=\"table \"><table class=\"inline\"><thead><tr class=\"row0\">" )
              .append( "<th class=\"col0 leftalign\">Property</th><th class=\"col1 leftalign\">Type</th>" )
              .append( "<th class=\"col2 leftalign\">Required</th><th class=\"col3 leftalign\">Description</th>" )
              .append( "</tr></thead><tbody>" );
        int rowIndex = 1;
        if( hasProperties ) {
            for( Map.Entry<String, Schema> property : schema.getProperties().entrySet() ) {
                // A property is required when its name appears in the schema's required list.
                appendPropertyRow( output, rowIndex++, property.getKey(), property.getValue(),
                                   schema.getRequired() != null && schema.getRequired().contains( property.getKey() ),
                                   components, referencedSchemas );
            }
        }
        // The map-value row is named "*" and continues the row numbering, so its stripe follows
        // the last property.
        if( schema.getAdditionalProperties() instanceof Schema<?> additionalProperties ) {
            appendPropertyRow( output, rowIndex, "*", additionalProperties, false, components, referencedSchemas );
        }
        output.append( "</tbody></table></div>" );
    }

    private static void appendPropertyRow( @Nonnull StringBuilder output, int rowIndex, @Nonnull String name,
                                           @Nonnull Schema<?> property, boolean required, @Nonnull Components components,
                                           @Nonnull Set<String> referencedSchemas ) {
        appendRowStart( output, rowIndex );
        appendCell( output, name, true );
        appendTypeCell( output, property, components, referencedSchemas );
        appendCell( output, required ? "yes" : "no", false );
        appendCell( output, property.getDescription(), false );
        output.append( "</tr>" );
    }

    private static void appendTableHeader( @Nonnull StringBuilder output, @Nonnull String anchor,
                                           @Nonnull String title, @Nonnull String... headers ) {
        output.append( "<h3 id=\"" ).append( toAnchorId( anchor, "" ) ).append( "\">" )
              .append( escapeHtml( title ) ).append( "</h3>" )
              .append( "<div class=\"level3\"><div class=\"table \"><table class=\"inline\"><thead><tr class=\"row0\">" );
        for( int i = 0; i < headers.length; i++ ) {
            output.append( "<th class=\"col" ).append( i ).append( " leftalign\">" )
                  .append( escapeHtml( headers[ i ] ) ).append( "</th>" );
        }
        output.append( "</tr></thead><tbody>" );
    }

    private static void appendTableFooter( @Nonnull StringBuilder output ) {
        output.append( "</tbody></table></div></div>" );
    }

    /**
     * Alternates striping by index, e.g. 1 gives "row1 odd" and 2 gives "row2 even".
     */
    private static void appendRowStart( @Nonnull StringBuilder output, int rowIndex ) {
        output.append( "<tr class=\"row" ).append( rowIndex ).append( rowIndex % 2 == 0 ? " even\">" : " odd\">" );
    }

    /**
     * Blank or null text shows an em dash; code cells are escaped, other text goes through
     * DescriptionRenderer and may therefore contain markup.
     */
    private static void appendCell( @Nonnull StringBuilder output, @Nullable String text, boolean code ) {
        output.append( "<td class=\"leftalign\">" );
        if( text == null || text.isBlank() ) {
            output.append( "&#8212;" );
        } else if( code ) {
            output.append( "<code>" ).append( escapeHtml( text ) ).append( "</code>" );
        } else {
            output.append( DescriptionRenderer.render( text ) );
        }
        output.append( "</td>" );
    }

    /**
     * Wraps the rendered text in a paragraph only when it contains no block element, so a block
     * such as a list is not nested inside a paragraph; e.g. "Hi <b>x</b>" becomes "<p>Hi
     * <b>x</b></p>".
     */
    private static void appendDescription( @Nonnull StringBuilder output, @Nonnull String description ) {
        String rendered = DescriptionRenderer.render( description );
        if( rendered.isEmpty() ) {
            return;
        }
        if( hasBlockMarkup( rendered ) ) {
            output.append( rendered );
        } else {
            output.append( "<p>" ).append( rendered ).append( "</p>" );
        }
    }

    /**
     * Removes the {@code data-type} marker from each marked code element and wraps those whose
     * type has a rendered schema block in a link to that block's anchor.
     *
     * @param descriptionHtml help page fragment containing {@code data-type} markers
     * @param typesWithSchema simple names of the types that have a rendered schema block
     * @return fragment with referenced markers wrapped in links
     */
    private static String linkTypeReferences( @Nonnull String descriptionHtml, @Nonnull Set<String> typesWithSchema ) {
        // Skips the parse when no link could result.
        if( typesWithSchema.isEmpty() || !descriptionHtml.contains( "data-type" ) ) {
            return descriptionHtml;
        }
        Document doc = Jsoup.parseBodyFragment( descriptionHtml );
        for( Element markedType : doc.select( "code[data-type]" ) ) {
            String simpleName = simpleTypeName( markedType.attr( "data-type" ) );
            markedType.removeAttr( "data-type" );
            if( typesWithSchema.contains( simpleName ) ) {
                Element link = doc.createElement( "a" ).attr( "href", "#" + schemaAnchor( simpleName ) );
                // Inserting the link before the code element and then appending the element moves
                // it into the link at its original position.
                markedType.before( link );
                link.appendChild( markedType );
            }
        }
        return doc.body().html();
    }

    private static boolean hasBlockMarkup( @Nonnull String html ) {
        // A plain substring test on the lower-cased HTML for opening tags of block elements.
        String normalized = html.toLowerCase();
        return normalized.contains( "<p" ) || normalized.contains( "<pre" ) || normalized.contains( "<ul" ) ||
                normalized.contains( "<ol" ) || normalized.contains( "<table" ) || normalized.contains( "<blockquote" ) ||
                normalized.contains( "<dl" ) || normalized.contains( "<h1" ) || normalized.contains( "<h2" ) ||
                normalized.contains( "<h3" ) || normalized.contains( "<h4" ) || normalized.contains( "<h5" ) ||
                normalized.contains( "<h6" ) || normalized.contains( "<div" ) || normalized.contains( "<hr" );
    }

    @Nonnull
    private static String simpleTypeName( @Nonnull String rawType ) {
        int parameterStart = rawType.indexOf( '<' );
        String baseType = parameterStart < 0 ? rawType : rawType.substring( 0, parameterStart );
        int lastDot = baseType.lastIndexOf( '.' );
        return lastDot < 0 ? baseType : baseType.substring( lastDot + 1 );
    }

    private static void appendTypeCell( @Nonnull StringBuilder output, @Nullable Schema<?> schema,
                                        @Nonnull Components components, @Nonnull Set<String> referencedSchemas ) {
        output.append( "<td class=\"leftalign\">" );
        if( schema == null ) {
            output.append( "&#8212;" );
        } else {
            output.append( "<code>" ).append( describeType( schema, components, referencedSchemas ) ).append( "</code>" );
        }
        output.append( "</td>" );
    }

    private static void appendSchemaLink( @Nonnull StringBuilder output, @Nonnull String refName,
                                          @Nonnull Components components, @Nonnull Set<String> referencedSchemas ) {
        if( !referencedSchemas.contains( refName ) || components.getSchemas() == null ||
                !components.getSchemas().containsKey( refName ) ) {
            output.append( "<code>" ).append( escapeHtml( refName ) ).append( "</code>" );
            return;
        }
        output.append( "<a href=\"#" ).append( schemaAnchor( refName ) ).append( "\"><code>" )
              .append( escapeHtml( schemaTitle( refName, components ) ) ).append( "</code></a>" );
    }

    @Nonnull
    private static String describeType( @Nonnull Schema<?> schema, @Nonnull Components components,
                                        @Nonnull Set<String> referencedSchemas ) {
        String refName = schemaRefName( schema );
        if( refName != null ) {
            String title = escapeHtml( schemaTitle( refName, components ) );
            if( referencedSchemas.contains( refName ) ) {
                return "<a href=\"#" + schemaAnchor( refName ) + "\">" + title + "</a>";
            }
            return title;
        }
        if( schema.getItems() != null ) {
            // Nested arrays recurse, e.g. "array&lt;array&lt;Foo&gt;&gt;".
            return "array&lt;" + describeType( schema.getItems(), components, referencedSchemas ) + "&gt;";
        }
        if( schema.getAllOf() != null && !schema.getAllOf().isEmpty() ) {
            return joinTypes( schema.getAllOf(), " + ", components, referencedSchemas );
        }
        if( schema.getAnyOf() != null && !schema.getAnyOf().isEmpty() ) {
            return joinTypes( schema.getAnyOf(), " or ", components, referencedSchemas );
        }
        if( schema.getOneOf() != null && !schema.getOneOf().isEmpty() ) {
            return joinTypes( schema.getOneOf(), " or ", components, referencedSchemas );
        }
        return escapeHtml( describeSchemaType( schema ) );
    }

    @Nonnull
    private static String joinTypes( @Nonnull List<Schema> schemas, @Nonnull String separator,
                                     @Nonnull Components components, @Nonnull Set<String> referencedSchemas ) {
        return schemas.stream()
                      .map( candidate -> describeType( candidate, components, referencedSchemas ) )
                      .collect( Collectors.joining( separator ) );
    }

    @Nullable
    private static String schemaRefName( @Nonnull Schema<?> schema ) {
        String refName = refName( schema );
        if( refName != null ) {
            return refName;
        }
        if( schema.getAllOf() != null && schema.getAllOf().size() == 1 ) {
            return schemaRefName( schema.getAllOf().get( 0 ) );
        }
        return null;
    }

    @Nullable
    private static String refName( @Nonnull Schema<?> schema ) {
        String ref = schema.get$ref();
        return ref == null ? null : ref.substring( ref.lastIndexOf( '/' ) + 1 );
    }

    @Nonnull
    private static String schemaTitle( @Nonnull String refName, @Nonnull Components components ) {
        Schema<?> schema = components.getSchemas() == null ? null : components.getSchemas().get( refName );
        String className = schema == null ? null : schema.getTitle();
        if( className == null || className.isBlank() ) {
            return refName;
        }
        int lastDot = Math.max( className.lastIndexOf( '.' ), className.lastIndexOf( '$' ) );
        return lastDot < 0 ? className : className.substring( lastDot + 1 );
    }

    @Nonnull
    private static String schemaAnchor( @Nonnull String refName ) {
        return toAnchorId( "schema-" + refName, "" );
    }

    @Nonnull
    private static String describeSchemaType( @Nullable Schema<?> schema ) {
        if( schema == null ) {
            return "";
        }
        if( schema.get$ref() != null ) {
            return schema.get$ref().substring( schema.get$ref().lastIndexOf( '/' ) + 1 );
        }
        if( schema instanceof ArraySchema arraySchema ) {
            return "array<" + describeSchemaType( arraySchema.getItems() ) + ">";
        }
        String result = schema.getType() == null ? "object" : schema.getType();
        if( schema.getFormat() != null && !schema.getFormat().isBlank() ) {
            result += " (" + schema.getFormat() + ")";
        }
        if( schema.getEnum() != null && !schema.getEnum().isEmpty() ) {
            result += " [" + String.join( ", ", schema.getEnum().stream().map( String::valueOf ).toList() ) + "]";
        }
        return result;
    }

    @Nonnull
    private static String toAnchorId( @Nonnull String operationId, @Nonnull String suffix ) {
        String source = suffix.isBlank() ? operationId : operationId + "-" + suffix;
        StringBuilder anchor = new StringBuilder( source.length() );
        for( int i = 0; i < source.length(); i++ ) {
            char value = Character.toLowerCase( source.charAt( i ) );
            // Letters outside a-z, including accented ones, act as separators.
            if( ( value >= 'a' && value <= 'z' ) || ( value >= '0' && value <= '9' ) ) {
                anchor.append( value );
            } else if( anchor.length() > 0 && anchor.charAt( anchor.length() - 1 ) != '-' ) {
                anchor.append( '-' );
            }
        }
        while( !anchor.isEmpty() && anchor.charAt( anchor.length() - 1 ) == '-' ) {
            anchor.setLength( anchor.length() - 1 );
        }
        return anchor.isEmpty() ? "operation" : anchor.toString();
    }

    private static void addTreeRoutes( @Nonnull Map<String, NavigationNode> children, @Nonnull ApiRouteTemplate template,
                                       @Nonnull ApiEndpointRegistry registry ) {
        Map<String, NavigationNode> currentChildren = children;
        List<String> keyParts = new ArrayList<>();
        for( int i = 0; i < template.segments().size(); i++ ) {
            ApiRouteTemplate.ApiRouteSegment routeSegment = template.segments().get( i );
            String key = routeSegment.isVariable() ? toPathParamSegment( routeSegment.getVariableName() ) : routeSegment.getStaticText();
            String displayPart = routeSegment.isVariable() ? "<" + routeSegment.getVariableName() + ">" : routeSegment.getStaticText();
            keyParts.add( key );
            String title = routeSegment.isVariable() ? "/" + displayPart : i == 0 ? resolveContextTitle( routeSegment.getStaticText(), registry ) : "/" + displayPart;
            String wikiKey = String.join( "\u00a7\u00a7", keyParts );
            // An existing node is reused unchanged, so the first route reaching a key fixes that
            // node's title and keys, and variables that map to the same key share one node.
            NavigationNode navigationNode = currentChildren.computeIfAbsent( key, ignored -> new NavigationNode(
                    new WebAPISidenavigationTreeEntry( wikiKey, String.join( "/", keyParts ), title ) ) );
            currentChildren = navigationNode.children();
        }
    }

    @Nonnull
    private static String toPathParamSegment( @Nonnull String variableName ) {
        // Drops a trailing "id" (any case) from the variable name and wraps the rest as "-name-id-".
        String name = variableName.length() > 2 &&
                variableName.regionMatches( true, variableName.length() - 2, "id", 0, 2 ) ?
                variableName.substring( 0, variableName.length() - 2 ) : variableName;
        // E.g. "reportId" gives "-report-id-", "name" gives "-name-id-", and "id" stays whole
        // because it is not longer than two characters, giving "-id-id-".
        return "-" + name + "-id-";
    }

    @Nonnull
    private static String resolveContextTitle( @Nonnull String contextId, @Nonnull ApiEndpointRegistry registry ) {
        String pluginId = registry.pluginIdForContext( contextId );
        if( pluginId == null ) {
            return "/" + contextId;
        }
        ServerPluginDescription pluginDescription = ServerPluginManager.getInstance().getPluginDescription( pluginId );
        if( pluginDescription == null ) {
            return "/" + contextId;
        }
        String displayName = pluginDescription.getDisplayName( "id", ClientLocale.getThreadLocale() );
        return displayName == null || displayName.isBlank() ? "/" + contextId : displayName;
    }

    @Nonnull
    private static String escapeHtml( @Nonnull String text ) {
        return text.replace( "&", "&amp;" )
                   .replace( "<", "&lt;" )
                   .replace( ">", "&gt;" )
                   .replace( "\"", "&quot;" )
                   .replace( "'", "&#39;" );
    }

    /**
     * One endpoint table row: the shown path, the link target, the annotation key (set only for
     * full help) and the already rendered description HTML.
     */
    private record EndpointRow(@Nonnull String path, @Nonnull String url, @Nullable String contextId, @Nonnull String description) {
    }

    /**
     * A tree node whose children are keyed by segment key in insertion order.
     */
    private record NavigationNode(@Nonnull WebAPISidenavigationTreeEntry entry,
                                  @Nonnull Map<String, NavigationNode> children) {

        private NavigationNode( @Nonnull WebAPISidenavigationTreeEntry entry ) {
            this( entry, new LinkedHashMap<>() );
        }

        @Nonnull
        private WebAPISidenavigationTreeEntry buildEntry() {
            if( entry.getChildPages().isEmpty() ) {
                children.values().stream()
                        .map( NavigationNode::buildEntry )
                        .forEach( entry.getChildPages()::add );
            }
            return entry;
        }
    }
}
