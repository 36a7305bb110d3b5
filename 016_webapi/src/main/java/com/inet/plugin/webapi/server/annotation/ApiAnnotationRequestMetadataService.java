/*
 * Answers a request-metadata query for a path by asking the shared endpoint registry whether the
 * path's first segment is a registered context and which routes match it. It parses the path into
 * decoded segments and walks the matches in the registry's sorted order. For each one it builds a
 * multipart description: the upload part names the route's Java method accepts, and whether other
 * form fields are expected too. Only one description per method value is kept. Routes are skipped
 * when their registration reports unavailable or throws while asked, or when they take no uploaded
 * file.
 */
package com.inet.plugin.webapi.server.annotation;

import com.inet.annotations.InternalApi;
import com.inet.plugin.webapi.server.data.APIRequestMetadataRequest;
import com.inet.plugin.webapi.server.data.APIRequestMetadataResponse;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Service that returns, per HTTP method, the multipart/form-data parts accepted by the
 * available routes matching a request path.
 */
@InternalApi
public final class ApiAnnotationRequestMetadataService
    extends ServiceMethod<APIRequestMetadataRequest, APIRequestMetadataResponse>
{

  @Nonnull
  @Override
  public APIRequestMetadataResponse invoke( @Nonnull HttpServletRequest request,
                                            @Nonnull HttpServletResponse response,
                                            @Nonnull APIRequestMetadataRequest payload ) throws IOException {
    final var registry = ApiEndpointRegistry.getInstance();
    // Ownership is computed before strict parsing so that even a path the parser rejects still
    // reports it; the String overload falls back to a raw first-segment check in that case.
    boolean ownsContext = registry.ownsContext( payload.getPath() );

    List<String> pathSegments;
    try {
      // A parse failure reported as IllegalArgumentException yields a response with the ownership
      // flag and an empty list rather than an error.
      pathSegments = ApiPathNormalizer.request( payload.getPath() );
    } catch( IllegalArgumentException invalidPath ) {
      return new APIRequestMetadataResponse( ownsContext, List.of() );
    }

    // Insertion order follows the order of matchRoutes, so the returned list keeps that order.
    Map<String, APIRequestMetadataResponse.MultipartRequest> byMethod = new LinkedHashMap<>();

    // only available routes; the first match per HTTP method wins
    for( ApiEndpointRegistry.RouteMatch match : registry.matchRoutes( pathSegments ) ) {
      RouteDescriptor route = match.route();
      if( !isRouteAvailable( route ) ) {
        continue;
      }
      APIRequestMetadataResponse.MultipartRequest result = multipartRequestFor( route );
      if( result != null ) {
        // putIfAbsent keeps the earliest match for a method value; because matchRoutes places
        // static segments before variables, a route /a/list wins over /a/{id} for the same method.
        byMethod.putIfAbsent( result.getMethod(), result );
      }
    }

    return new APIRequestMetadataResponse( ownsContext, List.copyOf( byMethod.values() ) );
  }

  /**
   * Returns the multipart request description for the route, or <code>null</code> if the route
   * has no Java method or no uploaded-file parameter.
   *
   * @param route The route
   * @return the multipart request description or null
   */
  @Nullable
  private static APIRequestMetadataResponse.MultipartRequest multipartRequestFor( @Nonnull RouteDescriptor route ) {
    Method method = route.method();
    if( method == null ) {
      return null;
    }

    // The parameter list comes from the OpenAPI contributor for this route's namer, method and
    // template, so the names reported here come from the same namer.
    List<Parameter> parameters = ApiOpenApiContributor.methodParameters( route.namer(), method, route.template() );
    // Part names come from the namer, with "[]" appended for list uploads; for example, an upload
    // parameter named file plus a list parameter named attachments gives ["file",
    // "attachments[]"].
    List<String> partNames = parameters.stream()
                                       .filter( UploadedFileParameters::isUploadedFileParameter )
                                       .map( parameter -> route.namer().parameterNameOf( method, parameter )
                                           + ( UploadedFileParameters.isUploadedFileList( parameter ) ? "[]" : "" ) )
                                       .toList();
    if( partNames.isEmpty() ) {
      return null;
    }

    // True as soon as any parameter is not an upload, for example a text field sent next to the
    // file.
    boolean hasFormFields = parameters.stream()
                                      .anyMatch( parameter -> !UploadedFileParameters.isUploadedFileParameter( parameter ) );

    return new APIRequestMetadataResponse.MultipartRequest( route.routePath(), hasFormFields, partNames );
  }

  private static boolean isRouteAvailable( @Nonnull RouteDescriptor route ) {
    try {
      return route.namer().getRegistration().isAvailable();
    } catch( Throwable unavailableOptionalDependency ) {
      return false;
    }
  }

  @Nonnull
  public String getMethodName() {
    return "webapicore.requestmetadata";
  }

  public short getMethodType() {
    return 1;
  }

}
