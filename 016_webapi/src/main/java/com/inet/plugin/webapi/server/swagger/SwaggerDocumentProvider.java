/*
 * Builds an OpenAPI (Swagger) document for the web API on each request and writes it as JSON.
 * `service` fills in info, server, external docs and security schemes. It then filters the loaded
 * `WebAPIExtension`s by an optional first path token and by permission. For each remaining
 * extension it walks the handler tree recursively through `addExtension` and `addHandler`,
 * creating one `PathItem` per handler path with `addPath`. Default operations come from the
 * handler's types and allowed HTTP methods, and swagger annotations found by reflection on the
 * handler class then refine them. Annotation based endpoints are merged last by
 * `ApiOpenApiContributor`.
 */
package com.inet.plugin.webapi.server.swagger;

import com.inet.config.ConfigValue;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.annotation.PathInfo;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMapping;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMappings;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.plugin.webapi.server.annotation.ApiAnnotationDispatcher;
import com.inet.plugin.webapi.server.annotation.ApiEndpointRegistry;
import com.inet.plugin.webapi.server.annotation.ApiOpenApiContributor;
import com.inet.plugin.webapi.structure.WebApiStructureProvider;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates a swagger document for the web api.
 *
 */
public class SwaggerDocumentProvider
{
  
  /**
   * Read on every `service` call; when false, extensions the caller may not access are dropped and
   * the description shows how many remain.
   */
  private static final ConfigValue<Boolean> allowPublicAccess = new ConfigValue<>( WebApiStructureProvider.swaggerPublicEnabled );

  /**
   * Created lazily on the first `getInstance` call and reused afterwards; the provider keeps no
   * per-request state in fields.
   */
  private static SwaggerDocumentProvider instance;


  /**
   * @return the singleton instance of this provider
   */
  public static SwaggerDocumentProvider getInstance()
  {
    // The first call creates the instance; later calls return that same object.
    if( instance == null )
    {
      instance = new SwaggerDocumentProvider();
    }
    return instance;
  }

  /**
   * Dispatcher for swagger services
   * 
   * @param request  the http server request.
   * @param response the http server response.
   * @throws IOException propagated from writing the response
   */
  public void service( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) throws IOException
  {
    // A fresh spec is built per request, so filtering and permission checks always reflect the
    // current caller and loaded plugins.
    OpenAPI spec = new OpenAPI();

    String filterQuery = null;
    // The first path token selects a single extension by name; with no tokens every extension is
    // included.
    List<String> pathTokens = PathTokenizer.convertPathToTokens( request.getPathInfo() );
    if( pathTokens.size() > 0 )
    {
      filterQuery = pathTokens.get( 0 );
      // A token that is empty or is a suffix of "/swagger.json", such as "swagger.json", means no
      // filter, so the whole document is produced.
      if( StringFunctions.isEmpty( filterQuery ) || "/swagger.json".endsWith( filterQuery ) )
      {
        filterQuery = null;
      }
    }

    Info info = new Info();
    info.setTitle( ApplicationDescription.get().getApplicationName() + " /// Web API" );
    info.setVersion( ApplicationDescription.get().getVersion().toString() );
    spec.setInfo( info );

    String root = ProxyHttpServletRequest.getHttpServerPort( request ).toString();
    spec.externalDocs( new ExternalDocumentation().url( root + "/help/webapicore" ) );

    Server server = new Server();
    server.setUrl( root + "/api" );
    spec.addServersItem( server );

    Components components = new Components();
    // Schemas are initialised to an empty map because `addResponse` and `addRequestBody` look up
    // generated component schemas in it by name.
    components.setSchemas( new HashMap<>() );
    spec.setComponents( components );

    addSecuritySchemes2( spec );

    List<WebAPIExtension> extensions = ServerPluginManager.getInstance().get( WebAPIExtension.class );
    if( filterQuery != null && !StringFunctions.isEmpty( filterQuery ) )
    {
      String extensionFilter = filterQuery;
      // Only the extension whose `getExtensionName` equals the token is kept; an unknown name
      // leaves an empty list and a document without handler paths.
      extensions.removeIf( extension -> !extension.getExtensionName().equals( extensionFilter ) );
    }
    if( !allowPublicAccess.get() )
    {
      // An extension stays if it allows unauthenticated use or if the caller holds the permission
      // it reports for this request and path tokens.
      extensions.removeIf( extension -> !extension.isAllowedWithoutAuthentication()
                                        && !SystemPermissionChecker.checkAccess( extension.getRequiredPermission( request, pathTokens ) ) );

      // The hint receives the count left after both filters.
      info.setDescription( WebAPICoreServerPlugin.MSG.getMsg( "webapi.swagger.public.hint", extensions.size() ) );
    }

    extensions.forEach( extension -> {
      // Contexts owned by the annotation endpoint registry are skipped here, so handler based
      // paths are not produced for them; their endpoints come from the annotation merge after this
      // loop.
      if( ApiEndpointRegistry.getInstance().ownsContext( "/" + extension.getName() ) )
      {
        return;
      }

      Tag tag = new Tag();
      tag.setName( extension.extensionDisplayName() );
      tag.setDescription( extension.extensionDescription() );

      if( spec.getTags() == null )
      {
        spec.setTags( new ArrayList<>() );
      }
      // Tags are deduplicated by name, so two extensions with the same display name share one tag
      // entry while both still add their paths.
      if( spec.getTags().stream().noneMatch( t -> tag.getName().equals( t.getName() ) ) )
      {
        spec.addTagsItem( tag );
      }

      addExtension( extension, spec, tag );
    } );

    // Merge the annotation based endpoints after the handler based endpoints.
    try
    {
      // Runs after the handler walk, so annotation based endpoints are added to the already built
      // spec.
      ApiOpenApiContributor.contribute( spec, request );
    }
    catch( ApiException e )
    {
      // On failure the error response is written instead of the document, and nothing further is
      // sent.
      ApiAnnotationDispatcher.writeErrorResponse( response, e );
      return;
    }

    // The whole spec is serialised as JSON with status 200 through the swagger specific writer
    // filter.
    ResponseWriter.json( response, spec, 200, new SwaggerJsonWriterFilter() );
  }

  /**
   * Adds the security schemes for the apis.
   * 
   * @param openAPI the openAPI object to complete.
   */
  private void addSecuritySchemes2( @Nonnull OpenAPI openAPI )
  {
    // --- Schemes
    if( ServerPluginManager.getInstance().isPluginLoaded( "authentication.token" ) )
    {
      // Bearer auth is offered only when the "authentication.token" plugin is loaded; basic auth
      // is added in every case.
      String securityScheme1 = "bearerAuth";
      SecurityScheme token = new SecurityScheme().type( SecurityScheme.Type.HTTP ).scheme( "bearer" );
      // Each scheme is its own security requirement, so under OpenAPI rules either scheme alone
      // satisfies the document level requirement.
      openAPI.addSecurityItem( new SecurityRequirement().addList( securityScheme1 ) );
      openAPI.getComponents().addSecuritySchemes( securityScheme1, token );
    }

    String securityScheme2 = "basicAuth";
    SecurityScheme basic = new SecurityScheme().type( SecurityScheme.Type.HTTP ).scheme( "basic" );
    openAPI.addSecurityItem( new SecurityRequirement().addList( securityScheme2 ) );
    openAPI.getComponents().addSecuritySchemes( securityScheme2, basic );
  }

  /**
   * The generic handler and every child handler start under "/" plus the extension name, each with
   * its own empty parameter list, so path parameters never leak between top level handlers.
   */
  private void addExtension( WebAPIExtension extension, @Nonnull OpenAPI spec, Tag tag )
  {
    RequestHandler<?, ?> genericHandler = extension.getGenericRequestHandler();
    if( genericHandler != null )
    {
      addHandler( genericHandler, "/" + extension.getName(), new ArrayList<>(), spec, tag );
    }

    extension.getAllHandlers().forEach( childHandler -> {
      addHandler( childHandler, "/" + extension.getName(), new ArrayList<>(), spec, tag );
    } );
  }

  /**
   * Recursively adds the handler and its subtree. `path` is the parent's path and `parameters`
   * holds the path parameters collected from ancestors. Unavailable handlers are skipped together
   * with all their children.
   */
  private void addHandler( @Nonnull RequestHandlerBase<?, ?> handler, @Nonnull String path, @Nonnull List<Parameter> parameters, @Nonnull OpenAPI spec, Tag tag )
  {
    if( !handler.isAvailable() )
    {
      return;
    }

    String newPathName = path + "/" + handler.getName();
    // A one-element array lets the lambdas below replace the path name.
    String[] pathName = new String[]{ newPathName };
    // Copied so parameters added for this handler reach only its own subtree and not its siblings.
    List<Parameter> handlerParameters = new ArrayList<>( parameters );

    // Only annotations on the handler's declared constructors are read here, for path info,
    // alternative paths and descriptions; class and method annotations are read later in
    // `findDescription`.
    Annotation[] annotations = Stream.of( handler.getClass().getDeclaredConstructors() )
      .map( Constructor::getAnnotations )
      .flatMap( Arrays::stream )
      .toArray( Annotation[]::new );
    Consumer<PathInfo> pathInfoConsumer = pathInfo -> pathName[0] = SwaggerAnnotationConverter.defaultIfEmpty( pathInfo.path(), pathName[0] );
    if( RequestHandler.WithCurrentPathToken.class.isAssignableFrom( handler.getClass() ) )
    {
      // A handler that consumes the current path token becomes a template segment, e.g. parent
      // "/users" and name "id" give "/users/{id}". It also gets a required string path parameter
      // with the same name.
      newPathName = pathName[0] = path + "/{" + handler.getName() + "}";
      Parameter parameter = new Parameter();
      parameter.setName( handler.getName() );
      parameter.in( "path" );
      parameter.required( true );
      parameter.setSchema( new StringSchema() );
      SwaggerAnnotationConverter.forEachDescription( annotations, parameter::setDescription );
      // For template handlers a `PathInfo` can also override the parameter description; an empty
      // value keeps the current one.
      pathInfoConsumer = pathInfo -> {
        parameter.setDescription( SwaggerAnnotationConverter.defaultIfEmpty( pathInfo.description(), parameter.getDescription() ) );
        pathName[0] = SwaggerAnnotationConverter.defaultIfEmpty( pathInfo.path(), pathName[0] );
      };
      handlerParameters.add( parameter );
    }
    // A `PathInfo` path override changes only the key of this handler's own `PathItem`; children
    // are still built from `newPathName`, the unoverridden path.
    SwaggerAnnotationConverter.forEachPathInfo( annotations, pathInfoConsumer );
    addPath( handler, spec, pathName[0], handlerParameters, tag );

    String newPathName2 = newPathName; // effectively final copy for the lambda below
    // Each alternative path with a non-empty path gets its own `PathItem` with the same
    // operations. Its parameters are a copy of this handler's parameters plus those declared on
    // the alternative.
    SwaggerAnnotationConverter.forEachAlternativePathInfo( annotations, alternativePathInfo -> {
      if( StringFunctions.isEmpty( alternativePathInfo.pathInfo().path() ) )
      {
        return;
      }
      List<Parameter> handlerParameters2 = new ArrayList<>( handlerParameters );
      PathItem pathItem = addPath( handler, spec, alternativePathInfo.pathInfo().path(), handlerParameters2, tag );
      for( io.swagger.v3.oas.annotations.Parameter pathParameter : alternativePathInfo.parameter() )
      {
        pathItem.addParametersItem( SwaggerAnnotationConverter.of( spec.getComponents() ).convertParameter( pathParameter ) );
      }

      // Requires `addPath` to have created at least one operation for the alternative path;
      // otherwise `getFirstOperation` throws `IllegalStateException`.
      Operation firstOperation = getFirstOperation( pathItem );
      // Only the first operation (in GET, POST, PUT, DELETE, OPTIONS, HEAD, PATCH order) receives
      // the alternative's description and summary, and only when they are non-empty.
      firstOperation.description( SwaggerAnnotationConverter.defaultIfEmpty( alternativePathInfo.pathInfo().description(), firstOperation.getDescription() ) );
      firstOperation.summary( SwaggerAnnotationConverter.defaultIfEmpty( alternativePathInfo.pathInfo().summary(), firstOperation.getSummary() ) );
    } );

    RequestHandler<?, ?> genericHandler = handler.getGenericRequestHandler();
    if( genericHandler != null )
    {
      // Children inherit this handler's parameters, including a template parameter, and each call
      // copies them again before adding its own.
      addHandler( genericHandler, newPathName, handlerParameters, spec, tag );
    }

    handler.getAllHandlers().forEach( childHandler -> {
      addHandler( childHandler, newPathName2, handlerParameters, spec, tag );
    } );
  }

  /**
   * Parameters are identified by name plus location, e.g. "id:path", so a query and a path
   * parameter with the same name count as different.
   */
  private boolean containsParameter( @Nullable List<Parameter> targetParameters, @Nonnull Parameter parameter )
  {
    if( targetParameters == null || targetParameters.isEmpty() )
    {
      return false;
    }

    String key = parameter.getName() + ":" + parameter.getIn();
    return targetParameters.stream().anyMatch( p -> (p.getName() + ":" + p.getIn()).equals( key ) );
  }

  /**
   * Uses the same name-and-location key as `containsParameter` but returns the matching instance
   * so it can be merged.
   */
  private @Nullable Parameter findParameter( @Nullable List<Parameter> targetParameters, @Nonnull Parameter parameter )
  {
    if( targetParameters == null || targetParameters.isEmpty() )
    {
      return null;
    }

    String key = parameter.getName() + ":" + parameter.getIn();
    return targetParameters.stream().filter( p -> (p.getName() + ":" + p.getIn()).equals( key ) ).findFirst().orElse( null );
  }

  /**
   * Values from `source` win whenever present: a non-empty description, a non-null example, schema
   * or required flag. Otherwise the target keeps its own.
   */
  private void mergeParameter( @Nonnull Parameter target, @Nonnull Parameter source )
  {
    target.setDescription( SwaggerAnnotationConverter.defaultIfEmpty( source.getDescription(), target.getDescription() ) );
    target.setExample( source.getExample() != null ? source.getExample() : target.getExample() );
    if( source.getExamples() != null && !source.getExamples().isEmpty() )
    {
      if( target.getExamples() == null || target.getExamples().isEmpty() )
      {
        target.setExamples( source.getExamples() );
      }
      else
      {
        // Examples are combined rather than replaced. Target entries keep their order, and a
        // source entry with the same key overwrites the value, e.g. target {a,b} plus source {b,c}
        // gives {a, b from source, c}.
        Map<String, Example> merged = new LinkedHashMap<>( target.getExamples() );
        merged.putAll( source.getExamples() );
        target.setExamples( merged );
      }
    }
    if( source.getSchema() != null )
    {
      target.setSchema( source.getSchema() );
    }
    if( source.getRequired() != null )
    {
      target.setRequired( source.getRequired() );
    }
  }

  /**
   * Path parameters are merged on a duplicate key, so an annotation can refine an inherited
   * template parameter instead of adding a second entry.
   */
  private void addPathParameter( @Nonnull PathItem pathItem, @Nonnull Parameter parameter )
  {
    List<Parameter> targetParameters = pathItem.getParameters();
    if( targetParameters == null )
    {
      targetParameters = new ArrayList<>();
      pathItem.setParameters( targetParameters );
    }

    Parameter existingParameter = findParameter( targetParameters, parameter );
    if( existingParameter == null )
    {
      pathItem.addParametersItem( parameter );
    }
    else
    {
      mergeParameter( existingParameter, parameter );
    }
  }

  /**
   * Operation parameters are not merged: when one with the same name and location already exists,
   * the new one is dropped and the first one stays.
   */
  private void addOperationParameter( @Nonnull Operation operation, @Nonnull Parameter parameter )
  {
    List<Parameter> targetParameters = operation.getParameters();
    if( targetParameters == null )
    {
      targetParameters = new ArrayList<>();
      operation.setParameters( targetParameters );
    }

    if( !containsParameter( targetParameters, parameter ) )
    {
      operation.addParametersItem( parameter );
    }
  }

  /**
   * Applies one swagger or custom annotation to every operation of the path item and registers
   * tags in the spec. Container annotations are unpacked by calling this method recursively. A
   * `Description` annotation is not applied here but returned, so the caller can check that it is
   * unique; all other cases return null.
   */
  private @Nullable Description applyAnnotation( @Nonnull PathItem pathItem, @Nonnull Annotation annotation, @Nonnull OpenAPI spec )
  {
    if( annotation instanceof io.swagger.v3.oas.annotations.Operation )
    {
      io.swagger.v3.oas.annotations.Operation operationAnnotation = (io.swagger.v3.oas.annotations.Operation)annotation;
      if( StringFunctions.isEmpty( operationAnnotation.method() ) )
      {
        // An `Operation` annotation without a method applies to every operation already present;
        // with a method it targets that method only.
        forEachOperation( pathItem, operation -> SwaggerAnnotationConverter.of( spec.getComponents() ).applyOperation( operation, operationAnnotation ) );
      }
      else
      {
        applyOperationMapping( pathItem, operationAnnotation, Arrays.asList( operationAnnotation.method() ), spec );
      }
    }
    else if( annotation instanceof SwaggerOperationMappings )
    {
      SwaggerOperationMappings mappings = (SwaggerOperationMappings)annotation;
      for( SwaggerOperationMapping mapping : mappings.value() )
      {
        applyOperationMapping( pathItem, mapping.operation(), Arrays.asList( mapping.methods() ), spec );
      }
    }
    else if( annotation instanceof SwaggerOperationMapping )
    {
      SwaggerOperationMapping mapping = (SwaggerOperationMapping)annotation;
      applyOperationMapping( pathItem, mapping.operation(), Arrays.asList( mapping.methods() ), spec );
    }
    else if( annotation instanceof Parameters )
    {
      for( io.swagger.v3.oas.annotations.Parameter parameterAnnotation : ((Parameters)annotation).value() )
      {
        applyAnnotation( pathItem, parameterAnnotation, spec );
      }
    }
    else if( annotation instanceof io.swagger.v3.oas.annotations.Parameter )
    {
      io.swagger.v3.oas.annotations.Parameter parameterAnnotation = (io.swagger.v3.oas.annotations.Parameter)annotation;
      Parameter parameter = SwaggerAnnotationConverter.of( spec.getComponents() ).convertParameter( parameterAnnotation );
      if( parameter != null )
      {
        // Path parameters go to the path item and are merged with inherited ones; every other
        // location is added to each existing operation.
        if( ParameterIn.PATH.equals( parameterAnnotation.in() ) )
        {
          addPathParameter( pathItem, parameter );
        }
        else
        {
          forEachOperation( pathItem, operation -> addOperationParameter( operation, parameter ) );
        }
      }
    }
    else if( annotation instanceof Tags )
    {
      for( io.swagger.v3.oas.annotations.tags.Tag tag : ((Tags)annotation).value() )
      {
        applyAnnotation( pathItem, tag, spec );
      }
    }
    else if( annotation instanceof io.swagger.v3.oas.annotations.tags.Tag )
    {
      io.swagger.v3.oas.annotations.tags.Tag tagAnnotation = (io.swagger.v3.oas.annotations.tags.Tag)annotation;
      if( !StringFunctions.isEmpty( tagAnnotation.name() ) )
      {
        // The tag name is added to each existing operation once, next to the extension tag set in
        // `addPath`.
        forEachOperation( pathItem, operation -> {
          if( operation.getTags() == null )
          {
            operation.setTags( new ArrayList<>() );
          }
          if( !operation.getTags().contains( tagAnnotation.name() ) )
          {
            operation.addTagsItem( tagAnnotation.name() );
          }
        } );

        Tag tag = new io.swagger.v3.oas.models.tags.Tag()
          .name( tagAnnotation.name() ).description( SwaggerAnnotationConverter.emptyToNull( tagAnnotation.description() ) );
        if( spec.getTags() == null )
        {
          spec.setTags( new ArrayList<>() );
        }
        // The spec level tag is registered only if no tag with that name exists, so the first
        // description seen for a name is kept.
        if( spec.getTags().stream().noneMatch( t -> tagAnnotation.name().equals( t.getName() ) ) )
        {
          spec.addTagsItem( tag );
        }
      }
    }
    else if( annotation instanceof ApiResponses )
    {
      ApiResponses responses = (ApiResponses)annotation;
      // Converted responses are put into each operation's response map by status code, so an
      // annotated "200" replaces the default 200 response from `addResponse`.
      forEachOperation( pathItem,
                        operation -> SwaggerAnnotationConverter.of( spec.getComponents() ).convertResponses( responses.value() ).forEach( ( status, apiResponse ) -> getOrCreateResponses( operation ).addApiResponse( status, apiResponse ) ) );
    }
    else if( annotation instanceof io.swagger.v3.oas.annotations.responses.ApiResponse )
    {
      io.swagger.v3.oas.annotations.responses.ApiResponse responseAnnotation = (io.swagger.v3.oas.annotations.responses.ApiResponse)annotation;
      forEachOperation( pathItem, operation -> SwaggerAnnotationConverter.of( spec.getComponents() ).convertResponses( new io.swagger.v3.oas.annotations.responses.ApiResponse[]{ responseAnnotation } ).forEach( ( status, apiResponse ) -> getOrCreateResponses( operation ).addApiResponse( status, apiResponse ) ) );
    }
    else if( annotation instanceof Description )
    {
      return (Description)annotation;
    }
    return null;
  }

  /**
   * For each normalised method the annotation is applied on top of the existing operation (null if
   * absent), and the result is stored under that method. This can add an operation for a method
   * the handler did not offer before.
   */
  private void applyOperationMapping( @Nonnull PathItem pathItem, io.swagger.v3.oas.annotations.Operation operationAnnotation, @Nonnull List<String> methods, @Nonnull OpenAPI spec )
  {
    for( String method : normalizeMethods( methods ) )
    {
      Operation existingOperation = getOperation( pathItem, method );
      Operation targetOperation = SwaggerAnnotationConverter.of( spec.getComponents() ).applyOperation( existingOperation, operationAnnotation );
      // Tags of the existing operation are carried over and deduplicated, so the extension tag
      // survives even if the converter returns a different operation.
      if( existingOperation != null && existingOperation.getTags() != null )
      {
        if( targetOperation.getTags() == null )
        {
          targetOperation.setTags( new ArrayList<>() );
        }
        for( String tag : existingOperation.getTags() )
        {
          if( !targetOperation.getTags().contains( tag ) )
          {
            targetOperation.addTagsItem( tag );
          }
        }
      }
      setOperation( pathItem, targetOperation, method );
    }
  }

  /**
   * Drops empty names, upper-cases, removes duplicates and keeps only the seven known methods in
   * fixed order, e.g. ["post","Get","TRACE","GET"] gives ["GET","POST"].
   */
  private @Nonnull List<String> normalizeMethods( @Nonnull List<String> methods )
  {
    List<String> names = methods.stream().filter( m -> !StringFunctions.isEmpty( m ) ).map( String::toUpperCase ).distinct().toList();
    List<String> result = new ArrayList<>();
    for( String allowed : java.util.Arrays.asList( "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "PATCH" ) )
    {
      if( names.contains( allowed ) )
      {
        result.add( allowed );
      }
    }
    return result;
  }

  /**
   * Visits only the operations that are set, in GET, POST, PUT, DELETE, OPTIONS, HEAD, PATCH
   * order; an item without operations leaves the consumer uncalled.
   */
  private void forEachOperation( @Nonnull PathItem pathItem, Consumer<Operation> consumer )
  {
    Stream.of( pathItem.getGet(), pathItem.getPost(), pathItem.getPut(), pathItem.getDelete(), pathItem.getOptions(), pathItem.getHead(), pathItem.getPatch() ).filter( Objects::nonNull ).forEach( consumer::accept );
  }

  /**
   * Applies every annotation on the handler class (including inherited ones through
   * `getAnnotations`), on its declared methods and on their parameters to the path item. It
   * returns the single `Description` found; a second one throws `IllegalArgumentException`.
   */
  private @Nullable Description findDescription( @Nonnull PathItem pathItem, @Nonnull RequestHandlerBase<?, ?> handler, @Nonnull OpenAPI spec )
  {
    Description description = null;
    for( Annotation annotation : handler.getClass().getAnnotations() )
    {
      Description customDescription = applyAnnotation( pathItem, annotation, spec );
      if( customDescription != null )
      {
        if( description != null )
        {
          throw new IllegalArgumentException( "A description was already set for extension " + handler.getName() );
        }
        description = customDescription;
      }
    }

    for( Method method : handler.getClass().getDeclaredMethods() )
    {
      for( Annotation annotation : method.getAnnotations() )
      {
        Description customDescription = applyAnnotation( pathItem, annotation, spec );
        if( customDescription != null )
        {
          if( description != null )
          {
            throw new IllegalArgumentException( "A description was already set for extension " + handler.getName() );
          }
          description = customDescription;
        }
      }
      // Parameter annotations are also applied, so a swagger `Parameter` on a method argument ends
      // up in the document.
      for( Annotation[] parameterAnnotations : method.getParameterAnnotations() )
      {
        for( Annotation annotation : parameterAnnotations )
        {
          Description customDescription = applyAnnotation( pathItem, annotation, spec );
          if( customDescription != null )
          {
            if( description != null )
            {
              throw new IllegalArgumentException( "A description was already set for extension " + handler.getName() );
            }
            description = customDescription;
          }
        }
      }
    }
    return description;
  }

  /**
   * Generates and adds a path for the specified handler.
   * 
   * @param handler    the {@link com.inet.plugin.webapi.api.handler.RequestHandlerBase} to add
   * @param openAPI    the openAPI object to add to.
   * @param pathName   the name of the handler. 
   * @param parameters a possibly empty list to put path parameters in.
   * @param tag        the tag to mark the created operation.
   */
  private PathItem addPath( @Nonnull RequestHandlerBase<?, ?> handler, @Nonnull OpenAPI openAPI, @Nonnull String pathName, @Nonnull List<Parameter> parameters, @Nonnull Tag tag )
  {
    // Default operations are built first and annotations are applied afterwards in
    // `findDescription`, so annotation values override the defaults.
    PathItem item = new PathItem();
    // Going through `addPathParameter` merges inherited parameters that share a name and location.
    parameters.forEach( parameter -> addPathParameter( item, parameter ) );

    // The request comes from the session store and may be null, in which case no help link is set
    // and method probing uses a proxy request.
    @Nullable
    HttpServletRequest request = SessionStore.getHttpServletRequest();
    List<String> methods = resolveMethods( handler, request );

    for( String method : methods )
    {
      Operation operation = new Operation();
      // Every default operation carries the tag of its extension, which groups it under that
      // extension in the document.
      operation.addTagsItem( tag.getName() );

      if( request != null )
      {
        String root = ProxyHttpServletRequest.getHttpServerPort( request ).toString();
        operation.externalDocs( new ExternalDocumentation().url( root + "/help/" + handler.getHelpPageKey() ) );
      }
      setOperation( item, operation, method );
      
      // Only POST, PUT and PATCH get a request body schema from the handler's input type.
      if( hasRequestBody( method ) )
      {
        addRequestBody( operation, handler, openAPI.getComponents() );
      }

      addResponse( operation, handler, openAPI.getComponents() );
    }

    // Runs after all default operations exist, since annotation handling adds parameters, tags and
    // responses to each existing operation.
    Description descriptionAnnotation = findDescription( item, handler, openAPI );
    if( descriptionAnnotation != null )
    {
      // The description annotation updates only the operations for the resolved methods, and empty
      // summary or description values keep what is already there.
      for( String method : methods )
      {
        Operation operation = getOperation( item, method );
        if( operation == null )
        {
          continue;
        }
        operation.summary( SwaggerAnnotationConverter.defaultIfEmpty( descriptionAnnotation.summary(), operation.getSummary() ) );
        operation.setDescription( SwaggerAnnotationConverter.defaultIfEmpty( descriptionAnnotation.description(), operation.getDescription() ) );
      }
    }

    // The item is stored under `pathName`; a later handler producing the same path key replaces
    // this item.
    openAPI.path( pathName, item );
    return item;
  }

  /**
   * Annotation declared methods win. Otherwise each known method is probed against the handler. If
   * none is allowed, POST is assumed unless the handler has Void input and output and no help
   * page, in which case the path gets no operations.
   */
  private @Nonnull List<String> resolveMethods( @Nonnull RequestHandlerBase<?, ?> handler, @Nullable HttpServletRequest request )
  {
    List<String> annotatedMethods = getAnnotatedMethods( handler );
    if( !annotatedMethods.isEmpty() )
    {
      return annotatedMethods;
    }

    List<String> result = new ArrayList<>();
    for( String method : java.util.Arrays.asList( "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "PATCH" ) )
    {
      if( isMethodAllowed( handler, request, method ) )
      {
        result.add( method );
      }
    }
    if( result.isEmpty() )
    {
      // E.g. a handler with input type String that rejects every probe still gets a POST
      // operation, while one with Void types and a null help key gets none.
      if( handler.getOutputType() == Void.class && handler.getInputType() == Void.class && handler.getHelpPageKey() == null )
      {
        // no types and no help page: no operation at all
        return result;
      }
      // if type or help is set but no method was determined add post
      result.add( "POST" );
    }
    return result;
  }

  /**
   * Collects methods from class annotations and declared method annotations, but not from
   * parameter annotations. The result keeps only known methods in canonical order.
   */
  private @Nonnull List<String> getAnnotatedMethods( @Nonnull RequestHandlerBase<?, ?> handler )
  {
    List<String> annotatedMethods = new ArrayList<>();
    for( Annotation annotation : handler.getClass().getAnnotations() )
    {
      collectMethod( annotatedMethods, annotation );
    }
    for( Method method : handler.getClass().getDeclaredMethods() )
    {
      for( Annotation annotation : method.getAnnotations() )
      {
        collectMethod( annotatedMethods, annotation );
      }
    }

    List<String> result = new ArrayList<>();
    for( String method : java.util.Arrays.asList( "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "PATCH" ) )
    {
      if( annotatedMethods.contains( method ) )
      {
        result.add( method );
      }
    }
    return result;
  }

  private void collectMethod( @Nonnull List<String> methods, @Nonnull Annotation annotation )
  {
    if( annotation instanceof io.swagger.v3.oas.annotations.Operation )
    {
      // The `Operation` method is upper-cased but not checked here; unknown names are dropped
      // later by the canonical filter in `getAnnotatedMethods`.
      String method = ((io.swagger.v3.oas.annotations.Operation)annotation).method();
      if( !StringFunctions.isEmpty( method ) )
      {
        String output = method.toUpperCase();
        if( !methods.contains( output ) )
        {
          methods.add( output );
        }
      }
    }
    else if( annotation instanceof SwaggerOperationMappings )
    {
      for( SwaggerOperationMapping mapping : ((SwaggerOperationMappings)annotation).value() )
      {
        addMethods( methods, java.util.Arrays.asList( mapping.methods() ) );
      }
    }
    else if( annotation instanceof SwaggerOperationMapping )
    {
      addMethods( methods, java.util.Arrays.asList( ((SwaggerOperationMapping)annotation).methods() ) );
    }
  }

  private void addMethods( @Nonnull List<String> methods, @Nonnull List<String> toAdd )
  {
    for( String method : normalizeMethods( toAdd ) )
    {
      if( !methods.contains( method ) )
      {
        methods.add( method );
      }
    }
  }

  /**
   * Any `Throwable` from the handler's check is logged at debug level. In that case only POST
   * counts as allowed, so a failing probe yields at most a POST operation.
   */
  private boolean isMethodAllowed( @Nonnull RequestHandlerBase<?, ?> handler, @Nullable HttpServletRequest request, @Nonnull String method )
  {
    try
    {
      return handler.isMethodAllowedForData( wrapRequestWithMethod( request, method ) );
    }
    catch( Throwable ex )
    {
      WebAPICoreServerPlugin.LOGGER.debug( "Could not determine allowed Swagger method '" + method + "' for handler '" + handler.getName() + "': " + ex.getLocalizedMessage() );
      return "POST".equals( method );
    }
  }

  /**
   * The handler sees a request whose `getMethod` returns the probed method. A real request is
   * wrapped; without one a dynamic proxy answers `getMethod` and returns defaults for every other
   * call.
   */
  private @Nonnull HttpServletRequest wrapRequestWithMethod( @Nullable HttpServletRequest request, @Nonnull String method )
  {
    if( request != null )
    {
      return new HttpServletRequestWrapper( request )
      {
        @Override
        public String getMethod()
        {
          return method;
        }
      };
    }
    return (HttpServletRequest)Proxy.newProxyInstance( HttpServletRequest.class.getClassLoader(), new Class<?>[]{ HttpServletRequest.class }, ( obj, proxyMethod, args ) -> {
      if( "getMethod".equals( proxyMethod.getName() ) )
      {
        return method;
      }
      // Primitive return types need non-null defaults because a proxy handler returning null for a
      // primitive result makes the call throw `NullPointerException`.
      return defaultValueFor( proxyMethod.getReturnType() );
    } );
  }

  private @Nullable Object defaultValueFor( @Nonnull Class<?> returnType )
  {
    // Reference types get null. `void` counts as primitive, matches none of the cases below and
    // also ends with null.
    if( !returnType.isPrimitive() )
    {
      return null;
    }
    if( returnType == boolean.class )
    {
      return Boolean.FALSE;
    }
    if( returnType == char.class )
    {
      return Character.valueOf( (char)0 );
    }
    if( returnType == byte.class )
    {
      return Byte.valueOf( (byte)0 );
    }
    if( returnType == short.class )
    {
      return Short.valueOf( (short)0 );
    }
    if( returnType == int.class )
    {
      return Integer.valueOf( 0 );
    }
    if( returnType == long.class )
    {
      return Long.valueOf( 0L );
    }
    if( returnType == float.class )
    {
      return Float.valueOf( 0f );
    }
    if( returnType == double.class )
    {
      return Double.valueOf( 0d );
    }
    return null;
  }

  /**
   * Methods are compared case-insensitively, so "post" also gets a request body.
   */
  private boolean hasRequestBody( @Nonnull String method )
  {
    switch( method.toUpperCase() )
    {
      case "POST" :
      case "PUT" :
      case "PATCH" :
        return true;
      default :
        return false;
    }
  }
  
  /**
   * Each operation gets a "200" response, replacing any existing one. A null output type gives an
   * empty description because OpenAPI requires one. Otherwise the content is a JSON schema
   * generated from the type.
   */
  private void addResponse( @Nonnull Operation operation, @Nonnull RequestHandlerBase<?, ?> handler, @Nonnull Components components )
  {
    io.swagger.v3.oas.models.responses.ApiResponses responses = getOrCreateResponses( operation );

    ApiResponse apiResponse = new ApiResponse();
    Type outputFormatType = handler.getOutputType();

    if( outputFormatType == null )
    {
      apiResponse.setDescription( "" );
      responses.addApiResponse( "200", apiResponse );
      return;
    }
    Content content = new Content();
    MediaType mediaType = new MediaType();

    Schema<?> schema = SchemaGenerator.create( components ).toSchema( outputFormatType );
    mediaType.setSchema( schema );
    content.addMediaType( "application/json; charset=utf-8", mediaType );
    apiResponse.setContent( content );

    // The description comes from the component schema registered under the sanitised type name,
    // then from the inline schema, and is "" if neither has one.
    Schema<?> schemaForType = components.getSchemas().get( SchemaGenerator.sanitizeName( outputFormatType.getTypeName() ) );
    apiResponse.setDescription( schemaForType != null && !StringFunctions.isEmpty( schemaForType.getDescription() ) ? schemaForType.getDescription() : ( schema != null && !StringFunctions.isEmpty( schema.getDescription() ) ? schema.getDescription() : "" ) );
    responses.addApiResponse( "200", apiResponse );
  }

  private @Nonnull io.swagger.v3.oas.models.responses.ApiResponses getOrCreateResponses( Operation operation )
  {
    io.swagger.v3.oas.models.responses.ApiResponses responses = operation.getResponses();
    if( responses == null )
    {
      responses = new io.swagger.v3.oas.models.responses.ApiResponses();
      operation.setResponses( responses );
    }
    return responses;
  }
  
  /**
   * An operation without an input type gets no body. An existing body, content and JSON media type
   * are reused, and a media type that already has a schema is left unchanged.
   */
  private void addRequestBody( @Nonnull Operation operation, @Nonnull RequestHandlerBase<?, ?> handler, @Nonnull Components components )
  {
    Type inputType = handler.getInputType();
    if( inputType == null )
    {
      return;
    }
    RequestBody requestBody = operation.getRequestBody() != null ? operation.getRequestBody() : new RequestBody();
    Content content = requestBody.getContent() != null ? requestBody.getContent() : new Content();
    // `getOrDefault` does not insert the new media type; it is added to the content further down,
    // only after the schema has been set.
    MediaType mediaType = content.getOrDefault( "application/json; charset=utf-8", new MediaType() );
    if( mediaType.getSchema() != null )
    {
      return;
    }

    Schema<?> schema = SchemaGenerator.create( components ).toSchema( inputType );
    mediaType.setSchema( schema );

    // The body description comes only from a registered component schema for the type; an empty
    // description becomes null.
    Schema<?> schemaForType = components.getSchemas().get( SchemaGenerator.sanitizeName( inputType.getTypeName() ) );
    if( schemaForType != null )
    {
      requestBody.setDescription( SwaggerAnnotationConverter.emptyToNull( schemaForType.getDescription() ) );
    }

    content.addMediaType( "application/json; charset=utf-8", mediaType );
    requestBody.setContent( content );
    operation.setRequestBody( requestBody );
  }

  /**
   * Method names are matched case-insensitively, and any unknown name, POST included, falls
   * through to the POST slot.
   */
  private void setOperation( @Nonnull PathItem pathItem, @Nonnull Operation operation, @Nonnull String method )
  {
    switch( method.toUpperCase() )
    {
      case "GET" :
        pathItem.get( operation );
        break;
      case "PUT" :
        pathItem.put( operation );
        break;
      case "DELETE" :
        pathItem.delete( operation );
        break;
      case "HEAD" :
        pathItem.head( operation );
        break;
      case "OPTIONS" :
        pathItem.options( operation );
        break;
      case "PATCH" :
        pathItem.patch( operation );
        break;
      default :
        pathItem.post( operation );
        break;
    }
  }

  /**
   * Uses the same mapping as `setOperation`, so an unknown method name reads the POST operation.
   */
  private @Nullable Operation getOperation( PathItem pathItem, String method )
  {
    switch( method.toUpperCase() )
    {
      case "GET" :
        return pathItem.getGet();
      case "PUT" :
        return pathItem.getPut();
      case "DELETE" :
        return pathItem.getDelete();
      case "HEAD" :
        return pathItem.getHead();
      case "OPTIONS" :
        return pathItem.getOptions();
      case "PATCH" :
        return pathItem.getPatch();
      default :
        return pathItem.getPost();
    }
  }

  /**
   * Returns the first operation set, in the same order as `forEachOperation`, and throws
   * `IllegalStateException` when the item has none.
   */
  private @Nonnull Operation getFirstOperation( @Nonnull PathItem pathItem )
  {
    return Stream.of( pathItem.getGet(), pathItem.getPost(), pathItem.getPut(), pathItem.getDelete(), pathItem.getOptions(), pathItem.getHead(), pathItem.getPatch() )
      .filter( Objects::nonNull )
      .findFirst()
      .orElseThrow( () -> new IllegalStateException( "A path item must contain at least one operation" ) );
  }

}
