/*
 * Routes requests below /api/ to annotated endpoint classes found through ApiEndpointRegistry. It
 * binds their method parameters from path values, parent resources, the query string, a JSON body
 * or multipart uploads, calls them by reflection, and writes the result as JSON or raw content.
 * dispatch narrows the matched routes by availability, canonical path, HTTP method and requested
 * representation, and handleEndpoint then branches on the route kind. A per-request map from
 * endpoint class to resolved resource is passed through resolution, binding and writing, so each
 * parent type is resolved at most once per map. Preview mode comes only from the request type and
 * decides whether commit and action methods run, are skipped or are refused.
 */
package com.inet.plugin.webapi.server.annotation;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.DeclaredField;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonWriterFilter;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.ApiPreviewMode;
import com.inet.plugin.webapi.server.annotation.ApiEndpointRegistry.RouteMatch;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Dispatches requests to annotation-defined WebAPI endpoints.
 */
@InternalApi
public final class ApiAnnotationDispatcher {

  /**
   * Single shared object; the class declares no instance fields, so one instance can serve every
   * request.
   */
  private static final ApiAnnotationDispatcher instance = new ApiAnnotationDispatcher();

  private ApiAnnotationDispatcher() {
  }

  /**
   * The private constructor leaves this static instance as the only one.
   */
  public static @Nonnull ApiAnnotationDispatcher getInstance() {
    return instance;
  }

  /**
   * Writes an error in the annotation WebAPI response contract.
   */
  public static void writeErrorResponse(@Nonnull HttpServletResponse response, @Nonnull ApiException exception)
      throws IOException {
    // Goes through sendError, so once the response is committed the error is only logged and never
    // written.
    sendError(response, exception);
  }

  /**
   * Handles one request below {@code /api/}.
   */
  public void service(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response) throws IOException {
    // Failures map to the error contract in catch order. An ApiException keeps its own status.
    // AccessDeniedException becomes 403 "forbidden". Anything else is logged and becomes 500
    // "internal_error". Each wrapper keeps the original as its cause.
    try {
      dispatch(request, response);
    } catch (ApiException e) {
      sendError(response, e);
    } catch (AccessDeniedException e) {
      sendError(response,
          new ApiException(HttpServletResponse.SC_FORBIDDEN, "forbidden",
              "Access to this resource is forbidden.", List.of(), e));
    } catch (Throwable e) {
      WebAPICoreServerPlugin.LOGGER.error("Unexpected annotation WebAPI request failure", e);
      // A committed response can no longer take a new status or body, and the failure was already
      // logged one line up, so this returns without calling sendError.
      if (response.isCommitted()) {
        return;
      }
      sendError(response,
          new ApiException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "internal_error",
              "The request could not be completed.", List.of(), e));
    }
  }

  /**
   * Each stage throws before the next one runs: no route gives an index or 404, no available
   * endpoint gives 403, a wrong method gives 405 with Allow, and a representation that can't be
   * served gives 406.
   */
  private void dispatch(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response)
      throws IOException {
    ApiEndpointRegistry registry = ApiEndpointRegistry.getInstance();
    List<String> segments = ApiPathNormalizer.request(request.getPathInfo());
    List<RouteMatch> matches = registry.matchRoutes(segments);
    if (matches.isEmpty()) {
      // When nothing ends exactly at this path but templates lie below it, a GET index of them is
      // served instead of 404. An empty segment list never gets an index.
      List<ApiEndpointRegistry.TemplateEntry> routeMatches = segments.isEmpty() ? List.of() : registry.collectTemplateEntries(segments, true);
      if (!routeMatches.isEmpty()) {
        serveIndex(request, response, segments, routeMatches);
        return;
      }
      throw ApiException.notFound("route_not_found", "The requested API route does not exist.");
    }
    // Endpoints whose registration reports unavailable, or whose check throws, are dropped.
    // Emptiness here yields 403 rather than 404, because a route did match.
    matches = matches.stream().filter(this::isEndpointAvailable).toList();
    if (matches.isEmpty()) {
      throw ApiException.forbidden("endpoint_unavailable", "The requested API endpoint is not available.");
    }
    // Matches may come from different templates. Only those sharing the first match's canonical
    // path stay, so method and format selection happens within one route.
    matches = filterSameCanonicalPath(matches);
    String method = request.getMethod().toUpperCase(Locale.ROOT);
    // routePath() is compared with the upper-cased request method, so a request made with "get"
    // matches a route whose routePath() is "GET".
    List<RouteMatch> methodMatches = matches.stream().filter(match -> match.route().routePath().equals(method)).toList();
    if (methodMatches.isEmpty()) {
      // The Allow header lists each distinct method of the surviving matches, sorted and
      // comma-joined, e.g. "GET, PUT". sendError keeps it, because resetBuffer clears only the
      // body.
      response.setHeader("Allow",
          matches.stream().map(match -> match.route().routePath()).distinct().sorted()
              .collect(Collectors.joining(", ")));
      throw new ApiException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "method_not_allowed",
          "The HTTP method is not supported by this route.");
    }
    // Every candidate here shares path and method; only the format parameter or the Accept header
    // tells them apart.
    RouteMatch endpointMatch = selectEndpoint(methodMatches, request);
    handleEndpoint(endpointMatch.route(), endpointMatch.pathParameters(), request, response);
  }

  /**
   * Requires a non-empty list; dispatch checks this first. The order of the matches decides which
   * canonical path wins.
   */
  private static @Nonnull List<RouteMatch> filterSameCanonicalPath(@Nonnull List<RouteMatch> matches) {
    String canonicalPath = matches.get(0).route().template().canonical();
    return matches.stream().filter(match -> match.route().template().canonical().equals(canonicalPath)).toList();
  }

  /**
   * Lists the operations found below a path that has none of its own; only GET is allowed,
   * otherwise 405 with "Allow: GET". For segments ["reports", "a b"] the base is
   * "/api/reports/a%20b", each entry is that base plus one template's last segment, and the
   * swagger link is base + "/swagger.json".
   */
  private static void serveIndex(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
      @Nonnull List<String> segments, @Nonnull List<ApiEndpointRegistry.TemplateEntry> routeMatches)
      throws IOException {
    if (!"GET".equalsIgnoreCase(request.getMethod())) {
      response.setHeader("Allow", "GET");
      throw new ApiException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "method_not_allowed",
          "The HTTP method is not supported by this route.");
    }

    // Each segment is URL-encoded separately and then joined with "/", so a "/" inside a segment
    // becomes %2F and cannot split the path.
    String basePath = "/api/" + segments.stream().map(ApiAnnotationDispatcher::encodeSegment)
        .collect(Collectors.joining("/"));
    List<ApiContextIndex.Endpoint> endpoints = routeMatches.stream()
        .map(match -> new ApiContextIndex.Endpoint(buildEndpointPath(basePath, match.template())))
        .toList();
    ApiResponseWriter.writeJson(response, HttpServletResponse.SC_OK,
        new ApiContextIndex(basePath, "No operations are defined directly at this path.", endpoints,
            basePath + "/swagger.json"));
  }

  /**
   * Appends only the template's last segment. A variable shows as "{name}" without encoding;
   * static text is encoded. A template with no segments would make the index -1 and throw.
   */
  private static @Nonnull String buildEndpointPath(@Nonnull String basePath, @Nonnull ApiRouteTemplate routeTemplate) {
    ApiRouteTemplate.ApiRouteSegment lastSegment = routeTemplate.segments().get(routeTemplate.size() - 1);
    String endpointSegment = lastSegment.isVariable()
        ? '{' + lastSegment.getVariableName() + '}'
        : encodeSegment(Objects.requireNonNull(lastSegment.getStaticText()));
    return basePath + '/' + endpointSegment;
  }

  private static @Nonnull String encodeSegment(@Nonnull String segment) {
    // URLEncoder applies form encoding and turns a space into "+". Replacing "+" gives the path
    // form "%20"; a literal "+" was already encoded as %2B. Example: "a b/c" becomes "a%20b%2Fc".
    return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
  }

  /**
   * Any exception from the availability check is logged with the endpoint class and counts as
   * unavailable, so one broken registration only hides its own endpoint.
   */
  private boolean isEndpointAvailable(RouteMatch match) {
    try {
      return match.route().namer().getRegistration().isAvailable();
    } catch (Throwable t) {
      WebAPICoreServerPlugin.LOGGER.warn("Annotation endpoint availability check failed for "
          + match.route().namer().getEndpointClass().getName(), t);
      return false;
    }
  }

  private RouteMatch selectEndpoint(@Nonnull List<RouteMatch> matches, @Nonnull HttpServletRequest request) {
    String explicitFormat = request.getParameter("format");
    if (explicitFormat != null) {
      return matches.stream()
          .filter(match -> match.route().format().equalsIgnoreCase(explicitFormat))
          .findFirst()
          .orElseThrow(() -> new ApiException(HttpServletResponse.SC_NOT_ACCEPTABLE,
              "format_not_acceptable", "The requested response format is not available."));
    }
    String accept = request.getHeader("Accept");
    if (accept == null || accept.isBlank() || accept.contains("*/*")) {
      return matches.stream().filter(match -> match.route().format().isEmpty()).findFirst().orElse(matches.get(0));
    }
    return matches.stream()
        .filter(match -> acceptsMediaType(accept, match.route().produces()))
        .findFirst()
        .orElseThrow(() -> new ApiException(HttpServletResponse.SC_NOT_ACCEPTABLE,
            "representation_not_acceptable",
            "No acceptable response representation is available. Supported media types: "
                + matches.stream().map(match -> match.route().produces()).distinct()
                .collect(Collectors.joining(", ")) + "."));
  }

  private static boolean acceptsMediaType(@Nonnull String accept, @Nonnull String produces) {
    String target = produces.toLowerCase(Locale.ROOT);
    String[] clientTypes = accept.split(",");
    for (String clientType : clientTypes) {
      String type = clientType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
      if (type.equals(target)) {
        return true;
      }
      int separator = target.indexOf('/');
      if (separator > 0 && type.equals(target.substring(0, separator) + "/*")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Creates one resource cache for the whole request and shares it with every resolution and with
   * writing. GET kinds read a collection, a model or a model property; DELETE calls its method on
   * the resolved model and answers 204. Any other kind writes nothing.
   */
  private void handleEndpoint(@Nonnull RouteDescriptor endpoint, @Nonnull Map<String, String> pathValues,
      @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response) throws IOException {
    Map<Class<?>, Object> resources = new HashMap<>();
    ApiPreviewMode previewMode = previewModeOf(request);
    switch (endpoint.kind()) {
      case COLLECTION_GET -> {
        Object collection = bindAndInvoke(endpoint.method(), null, endpoint.namer(), pathValues,
            request, resources, BindingSource.QUERY, null);
        writeResponse(response, HttpServletResponse.SC_OK, endpoint, collection, request, pathValues, resources);
      }
      case MODEL_GET -> {
        Object model = resolveResource(endpoint.namer(), pathValues, request, resources, true);
        writeResponse(response, HttpServletResponse.SC_OK, endpoint, model, request, pathValues, resources);
      }
      case PROPERTY_GET -> {
        Object parent = resolveResource(endpoint.namer(), pathValues, request, resources, true);
        writeResponse(response, HttpServletResponse.SC_OK, endpoint,
            getPropertyValue(endpoint.property(), parent, endpoint.namer(), pathValues, request, resources),
            request, pathValues, resources);
      }
      case CREATE -> handleCreate(endpoint, pathValues, request, response, resources, previewMode);
      case MODEL_UPDATE -> handleModelUpdate(endpoint, pathValues, request, response, resources, previewMode);
      case PROPERTY_SET -> handlePropertySet(endpoint, pathValues, request, response, resources, previewMode);
      case DELETE -> {
        Object model = resolveResource(endpoint.namer(), pathValues, request, resources, true);
        // With preview on and a delete method that takes no ApiPreviewMode, the call is skipped
        // and the response is still 204.
        invokePreviewAware(endpoint.method(), model, previewMode);
        ApiResponseWriter.setStatus(response, HttpServletResponse.SC_NO_CONTENT);
      }
      case ACTION -> handleAction(endpoint, pathValues, request, response, resources, previewMode);
      default -> {
      }
    }
  }

  private static @Nonnull ApiPreviewMode previewModeOf(@Nonnull HttpServletRequest request) {
    // Only a PreviewModeRequest can enable preview; every other request runs with DISABLED.
    return request instanceof com.inet.plugin.webapi.server.interfaces.PreviewModeRequest previewRequest
        && previewRequest.isPreviewModeEnabled()
        ? ApiPreviewMode.ENABLED
        : ApiPreviewMode.DISABLED;
  }

  /**
   * The order matters. The factory runs with no request binding, the body properties are set on
   * the new instance, and commit runs before the 201 response. A null factory result becomes 500
   * through service's generic catch. With preview on, a commit without an ApiPreviewMode parameter
   * is skipped and the staged model is still returned with 201.
   */
  private void handleCreate(@Nonnull RouteDescriptor endpoint, @Nonnull Map<String, String> pathValues,
      @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
      @Nonnull Map<Class<?>, Object> resources, @Nonnull ApiPreviewMode previewMode) throws IOException {
    // NONE binding: every parameter must come from path values, parent resources or preview mode.
    // Any other parameter is an IllegalStateException, which service turns into 500.
    Object model = bindAndInvoke(endpoint.method(), null, endpoint.namer(), pathValues,
        request, resources, BindingSource.NONE, null);
    if (model == null) {
      throw new IllegalStateException("@Create returned null for " + endpoint.namer().getEndpointClass().getName());
    }
    // The body must be a JSON object sent as application/json. An empty object "{}" is accepted
    // here and simply sets nothing.
    Map<String, Object> body = readJsonObject(request);
    applyProperties(endpoint.namer(), model, body, pathValues, request, resources);
    invokePreviewAware(endpoint.namer().getCommit(), model, previewMode);
    writeResponse(response, HttpServletResponse.SC_CREATED, endpoint, model, request, pathValues, resources);
  }

  /**
   * Unlike create, an empty body is refused with 400. In preview, the staged model is returned
   * directly. Otherwise the resource is resolved again after commit, so the response shows the
   * stored state rather than the in-memory copy.
   */
  private void handleModelUpdate(@Nonnull RouteDescriptor endpoint, @Nonnull Map<String, String> pathValues,
      @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
      @Nonnull Map<Class<?>, Object> resources, @Nonnull ApiPreviewMode previewMode) throws IOException {
    Object model = resolveResource(endpoint.namer(), pathValues, request, resources, true);
    Map<String, Object> body = readJsonObject(request);
    if (body.isEmpty()) {
      throw ApiException.badRequest("empty_update", "An update must contain at least one property.", "body", null);
    }
    applyProperties(endpoint.namer(), model, body, pathValues, request, resources);
    invokePreviewAware(endpoint.namer().getCommit(), model, previewMode);
    if (previewMode.isEnabled()) {
      writeResponse(response, HttpServletResponse.SC_OK, endpoint, model, request, pathValues, resources);
      return;
    }
    // Resolved again with a fresh cache. If the resource is gone, forbidden or has no resolver
    // after the update, the answer is 204 instead of an error.
    Object refreshed = resolveOptionalResource(endpoint.namer(), pathValues, request);
    if (refreshed == null) {
      ApiResponseWriter.setStatus(response, HttpServletResponse.SC_NO_CONTENT);
      return;
    }
    // A new cache holding only the refreshed model, so nested getters that bind this endpoint type
    // as a parent see the refreshed object rather than the pre-commit one.
    Map<Class<?>, Object> representationResources = new HashMap<>();
    representationResources.put(endpoint.namer().getEndpointClass(), refreshed);
    writeResponse(response, HttpServletResponse.SC_OK, endpoint, refreshed, request, pathValues,
        representationResources);
  }

  /**
   * The body is one JSON value for one property, not an object. In preview, the answer is the
   * staged getter value, or 204 when the property is write-only. Otherwise the model is resolved
   * again and the property read from it; 204 if the model is gone or has no getter.
   */
  private void handlePropertySet(@Nonnull RouteDescriptor endpoint, @Nonnull Map<String, String> pathValues,
      @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
      @Nonnull Map<Class<?>, Object> resources, @Nonnull ApiPreviewMode previewMode) throws IOException {
    Object model = resolveResource(endpoint.namer(), pathValues, request, resources, true);
    // A PROPERTY_SET route must carry its property. requireNonNull turns a missing one into a
    // NullPointerException, which becomes 500.
    PropertyRoute property = Objects.requireNonNull(endpoint.property());
    Object value = readPropertyBody(property, endpoint.namer(), pathValues, request, resources);
    setPropertyValue(property, model, value, endpoint.namer(), pathValues, request, resources);
    invokePreviewAware(endpoint.namer().getCommit(), model, previewMode);
    if (previewMode.isEnabled()) {
      if (!property.hasGetter()) {
        ApiResponseWriter.setStatus(response, HttpServletResponse.SC_NO_CONTENT);
        return;
      }
      Object stagedValue = getPropertyValue(property, model, endpoint.namer(), pathValues, request, resources);
      writeResponse(response, HttpServletResponse.SC_OK, endpoint, stagedValue, request, pathValues, resources);
      return;
    }
    Object refreshed = resolveOptionalResource(endpoint.namer(), pathValues, request);
    if (refreshed == null || !property.hasGetter()) {
      ApiResponseWriter.setStatus(response, HttpServletResponse.SC_NO_CONTENT);
      return;
    }
    Map<Class<?>, Object> representationResources = new HashMap<>();
    representationResources.put(endpoint.namer().getEndpointClass(), refreshed);
    Object refreshedValue = getPropertyValue(property, refreshed, endpoint.namer(), pathValues,
        request, representationResources);
    writeResponse(response, HttpServletResponse.SC_OK, endpoint, refreshedValue, request, pathValues,
        representationResources);
  }

  /**
   * With preview on, a non-GET action must take an ApiPreviewMode parameter, or it is refused with
   * 409 before anything runs. A static action runs without resolving an instance. A void return
   * gives 204; any other return gives 200, and a null result is written as JSON null.
   */
  private void handleAction(@Nonnull RouteDescriptor endpoint, @Nonnull Map<String, String> pathValues,
      @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
      @Nonnull Map<Class<?>, Object> resources, @Nonnull ApiPreviewMode previewMode) throws IOException {
    Method action = Objects.requireNonNull(endpoint.method());
    if (previewMode.isEnabled() && !"GET".equals(endpoint.routePath())
        && !hasPreviewParameter(action)) {
      throw ApiException.conflict("preview_not_supported",
          "This action does not provide a side-effect-free preview.");
    }
    Object instance = Modifier.isStatic(action.getModifiers())
        ? null
        : resolveResource(endpoint.namer(), pathValues, request, resources, true);
    // GET and DELETE actions bind their free parameters from the query string. Other methods use
    // the JSON body, or multipart when a parameter is an uploaded file.
    BindingSource bodySource = "GET".equals(endpoint.routePath())
        || "DELETE".equals(endpoint.routePath())
        ? BindingSource.QUERY
        : BindingSource.BODY;
    Object result = bindAndInvoke(action, instance, endpoint.namer(), pathValues, request, resources,
        bodySource, null);
    if (action.getReturnType() == Void.TYPE) {
      ApiResponseWriter.setStatus(response, HttpServletResponse.SC_NO_CONTENT);
    } else {
      writeResponse(response, HttpServletResponse.SC_OK, endpoint, result, request, pathValues, resources);
    }
  }

  /**
   * Expects a method that takes no parameters or only an ApiPreviewMode parameter, since the
   * argument array holds either nothing or exactly the mode. With preview on and no such
   * parameter, the call is skipped so nothing is persisted. With preview off it always runs, and a
   * preview-aware method receives DISABLED.
   */
  private static void invokePreviewAware(@Nullable Method method, @Nonnull Object instance,
      @Nonnull ApiPreviewMode previewMode) {
    Method previewAwareMethod = Objects.requireNonNull(method);
    boolean hasPreviewParameter = hasPreviewParameter(previewAwareMethod);
    if (previewMode.isEnabled() && !hasPreviewParameter) {
      return;
    }
    invokeMethod(previewAwareMethod, instance, hasPreviewParameter ? new Object[] {previewMode} : new Object[0]);
  }

  /**
   * Matches the exact type ApiPreviewMode at any position, not subtypes.
   */
  private static boolean hasPreviewParameter(@Nonnull Method method) {
    return Arrays.stream(method.getParameterTypes()).anyMatch(type -> type == ApiPreviewMode.class);
  }

  /**
   * Looks up the resource for an endpoint class, caching it per resources map. A cached entry is
   * returned without calling the resolver again; nulls are never cached. A missing resolver or a
   * null result gives 404 "resource_not_found" when required, otherwise null. The resolver runs
   * with a null target and NONE binding, so its own parents are resolved recursively through this
   * method.
   */
  private @Nullable Object resolveResource(@Nonnull EndpointDescriptor endpoint, @Nonnull Map<String, String> pathValues,
      @Nonnull HttpServletRequest request, @Nonnull Map<Class<?>, Object> resources, boolean required) {
    if (resources.containsKey(endpoint.getEndpointClass())) {
      return resources.get(endpoint.getEndpointClass());
    }
    Method resolver = endpoint.getResolver();
    if (resolver == null) {
      if (required) {
        throw ApiException.notFound("resource_not_found", "The requested resource does not exist.");
      }
      return null;
    }
    Object resource = bindAndInvoke(resolver, null, endpoint, pathValues, request, resources, BindingSource.NONE, null);
    if (resource == null) {
      if (required) {
        throw ApiException.notFound("resource_not_found", "The requested resource does not exist.");
      }
      return null;
    }
    // Stored only after a non-null result, so later parameters and getters of the same parent type
    // reuse this object within the request.
    resources.put(endpoint.getEndpointClass(), resource);
    return resource;
  }

  /**
   * Uses a new cache so entries from before the commit are not reused. A 403 or 404 ApiException
   * and AccessDeniedException all count as "not there" and give null; any other ApiException still
   * propagates.
   */
  private @Nullable Object resolveOptionalResource(@Nonnull EndpointDescriptor endpoint, @Nonnull Map<String, String> pathValues,
      @Nonnull HttpServletRequest request) {
    try {
      return resolveResource(endpoint, pathValues, request, new HashMap<>(), false);
    } catch (ApiException e) {
      if (e.getStatus() == HttpServletResponse.SC_FORBIDDEN || e.getStatus() == HttpServletResponse.SC_NOT_FOUND) {
        return null;
      }
      throw e;
    } catch (AccessDeniedException e) {
      return null;
    }
  }

  /**
   * Named properties are the writable ones without a path variable, keyed by name; on a duplicate
   * name the first one wins. Body entries are applied in the map's iteration order, and an unknown
   * key with no wildcard gives 400 "unknown_property". An exception midway leaves earlier values
   * set on the model, but commit is never reached.
   */
  private void applyProperties(@Nonnull EndpointDescriptor endpoint, @Nonnull Object model,
      @Nonnull Map<String, Object> body, @Nonnull Map<String, String> pathValues,
      @Nonnull HttpServletRequest request, @Nonnull Map<Class<?>, Object> resources) {
    Map<String, PropertyRoute> namedProperties = endpoint.getProperties().stream()
        .filter(property -> property.hasSetter() && !property.hasPathVariable())
        .collect(Collectors.toMap(PropertyRoute::getName, Function.identity(),
            (first, second) -> first, LinkedHashMap::new));
    // a writable property with a path variable receives every body key without a named property
    PropertyRoute wildcard = endpoint.getProperties().stream()
        .filter(property -> property.hasSetter() && property.hasPathVariable())
        .findFirst()
        .orElse(null);
    // Each body entry is converted to its own setter type and set one by one.
    for (Map.Entry<String, Object> entry : body.entrySet()) {
      PropertyRoute property = namedProperties.get(entry.getKey());
      // The path values are copied only for the wildcard, so the injected variable reaches neither
      // later entries nor the caller's map. Example: body {"color": "red"} with a wildcard
      // template variable "key" binds key=color, and the setter receives "red".
      Map<String, String> contextPathValues = pathValues;
      if (property == null) {
        if (wildcard == null) {
          throw ApiException.badRequest("unknown_property", "The request contains an unknown property.", "body", entry.getKey());
        }
        property = wildcard;
        contextPathValues = new HashMap<>(pathValues);
        String variable = wildcard.getTemplate().segments().stream()
            .filter(ApiRouteTemplate.ApiRouteSegment::isVariable)
            .map(ApiRouteTemplate.ApiRouteSegment::getVariableName)
            .findFirst()
            .orElseThrow();
        contextPathValues.put(variable, entry.getKey());
      }
      // The type is resolved per entry, because which setter parameters stay unbound depends on
      // this entry's path values.
      Type propertyType = resolvePropertyBodyType(property, endpoint, contextPathValues, resources);
      Object value = convertJsonValue(entry.getValue(), propertyType, entry.getKey());
      setPropertyValue(property, model, value, endpoint, contextPathValues, request, resources);
    }
  }

  /**
   * Parses any JSON value, whether object, array, string, number, boolean or null, as a plain
   * Object and then converts it to the setter type. A content type other than application/json
   * gives 415. Only EOFException among I/O errors becomes invalid JSON here; other I/O failures
   * take the 500 path.
   */
  private Object readPropertyBody(@Nonnull PropertyRoute property, @Nonnull EndpointDescriptor endpoint,
      @Nonnull Map<String, String> pathValues, @Nonnull HttpServletRequest request,
      @Nonnull Map<Class<?>, Object> resources) throws IOException {
    requireJsonContentType(request);
    Type type = resolvePropertyBodyType(property, endpoint, pathValues, resources);
    Object value;
    try {
      value = new Json().fromJsonNullable(new InputStreamReader(request.getInputStream(),
          StandardCharsets.UTF_8), Object.class, null, null);
    } catch (EOFException | JsonException e) {
      throw invalidJsonException(e, property.getName());
    }
    return convertJsonValue(value, type, property.getName());
  }

  /**
   * A field setter uses the field's generic type. A setter method uses the single parameter left
   * after removing preview mode, parent endpoint types and path-bound names. Example: set(Parent
   * p, String key, int value) with "key" in the path values gives int. Zero or several left is a
   * 500-level IllegalStateException.
   */
  private @Nonnull Type resolvePropertyBodyType(@Nonnull PropertyRoute property, @Nonnull EndpointDescriptor endpoint,
      @Nonnull Map<String, String> pathValues, @Nonnull Map<Class<?>, Object> resources) {
    if (property.getSetterField() != null) {
      return property.getSetterField().getGenericType();
    }
    List<Parameter> unboundParameters = unboundParameters(endpoint, Objects.requireNonNull(property.getSetterMethod()),
        pathValues);
    if (unboundParameters.size() != 1) {
      throw new IllegalStateException("A @Set method must have exactly one body parameter after parent and path binding: "
          + property.getSetterMethod());
    }
    return unboundParameters.get(0).getParameterizedType();
  }

  /**
   * A field setter refuses null for a primitive field with 400 before reflection is used. A setter
   * method receives the converted value through SUPPLIED_BODY, which places it in the method's
   * single unbound parameter.
   */
  private void setPropertyValue(@Nonnull PropertyRoute property, @Nonnull Object target, Object value,
      @Nonnull EndpointDescriptor endpoint, @Nonnull Map<String, String> pathValues,
      @Nonnull HttpServletRequest request, @Nonnull Map<Class<?>, Object> resources) {
    Field field = property.getSetterField();
    if (field != null) {
      if (value == null && field.getType().isPrimitive()) {
        throw ApiException.badRequest("null_for_primitive",
            "A primitive property cannot be null.", "body", property.getName());
      }
      try {
        field.set(target, value);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException("The writable endpoint field is inaccessible: " + field, e);
      }
      return;
    }
    bindAndInvoke(property.getSetterMethod(), target, endpoint, pathValues, request, resources,
        BindingSource.SUPPLIED_BODY, value);
  }

  /**
   * A null property throws NullPointerException. A getter field is read directly. A getter method
   * binds parents and path values, and any remaining parameters come from the query string.
   */
  private Object getPropertyValue(@Nullable PropertyRoute property, @Nonnull Object target, @Nonnull EndpointDescriptor endpoint,
      @Nonnull Map<String, String> pathValues, @Nonnull HttpServletRequest request,
      @Nonnull Map<Class<?>, Object> resources) {
    PropertyRoute requiredProperty = Objects.requireNonNull(property);
    Field field = requiredProperty.getGetterField();
    if (field != null) {
      try {
        return field.get(target);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException("The readable endpoint field is inaccessible: " + field, e);
      }
    }
    return bindAndInvoke(requiredProperty.getGetterMethod(), target, endpoint, pathValues, request, resources,
        BindingSource.QUERY, null);
  }

  /**
   * Parameters are classified in this order: ApiPreviewMode gets the request's mode; a type
   * registered as an endpoint gets its resource resolved, with 404 when absent; a name found in
   * pathValues is parsed as a scalar from "path"; everything else is left to bodySource. Because
   * the parent check comes first, an endpoint-typed parameter is never read from the path even if
   * its name matches.
   */
  private Object bindAndInvoke(@Nullable Method method, Object target, @Nonnull EndpointDescriptor endpoint,
      @Nonnull Map<String, String> pathValues, @Nonnull HttpServletRequest request,
      @Nonnull Map<Class<?>, Object> resources, @Nonnull BindingSource bodySource, Object suppliedBody) {
    Method annotatedMethod = Objects.requireNonNull(method);
    Parameter[] parameters = annotatedMethod.getParameters();
    Object[] arguments = new Object[parameters.length];
    List<Integer> unboundParameterIndexes = new ArrayList<>();
    for (int index = 0; index < parameters.length; index++) {
      Parameter parameter = parameters[index];
      if (parameter.getType() == ApiPreviewMode.class) {
        arguments[index] = previewModeOf(request);
        continue;
      }
      String name = endpoint.parameterName(annotatedMethod, index);
      // Looked up by the parameter's declared type. Any non-null definition makes this a parent
      // resource.
      EndpointDescriptor parentEndpoint = ApiEndpointRegistry.getInstance().getDefinition(parameter.getType());
      if (parentEndpoint != null) {
        arguments[index] = resolveResource(parentEndpoint, pathValues, request, resources, true);
      } else if (pathValues.containsKey(name)) {
        arguments[index] = parseScalar(pathValues.get(name), parameter.getType(), "path", name);
      } else {
        unboundParameterIndexes.add(index);
      }
    }

    // The multipart path is taken only for BODY binding with an uploaded-file parameter among the
    // unbound ones; the binder then fills the unbound arguments itself. Invoking inside
    // try-with-resources keeps the uploads open until the method returns and closes the binder
    // afterwards.
    if (bodySource == BindingSource.BODY
        && unboundParameterIndexes.stream()
        .anyMatch(index -> UploadedFileParameters.isUploadedFileParameter(parameters[index]))) {
      try (MultipartBinder uploadedFileBinder = new MultipartBinder()) {
        uploadedFileBinder.bind(endpoint, annotatedMethod, parameters, arguments, unboundParameterIndexes,
            request);
        return invokeMethod(annotatedMethod, target, arguments);
      }
    }

    bindParameters(endpoint, annotatedMethod, parameters, arguments, unboundParameterIndexes, request,
        bodySource, suppliedBody);
    return invokeMethod(annotatedMethod, target, arguments);
  }

  /**
   * NONE allows no unbound parameters. QUERY reads each one by name. SUPPLIED_BODY needs exactly
   * one and fills it with the converted value. Anything else reads the request body.
   */
  private void bindParameters(@Nonnull EndpointDescriptor endpoint, @Nonnull Method method,
      @Nonnull Parameter[] parameters, @Nonnull Object[] arguments,
      @Nonnull List<Integer> unboundParameterIndexes, @Nonnull HttpServletRequest request,
      @Nonnull BindingSource bodySource, Object suppliedBody) {
    if (bodySource == BindingSource.NONE) {
      if (!unboundParameterIndexes.isEmpty()) {
        throw new IllegalStateException("Parameters cannot be bound from parents or path variables: " + method);
      }
      return;
    }
    if (bodySource == BindingSource.QUERY) {
      bindQueryParameters(endpoint, method, parameters, arguments, unboundParameterIndexes, request);
      return;
    }
    if (bodySource == BindingSource.SUPPLIED_BODY) {
      if (unboundParameterIndexes.size() != 1) {
        throw new IllegalStateException("A @Set method must have exactly one body parameter: " + method);
      }
      int index = unboundParameterIndexes.get(0);
      if (suppliedBody == null && parameters[index].getType().isPrimitive()) {
        throw ApiException.badRequest("null_for_primitive",
            "A primitive property cannot be null.", "body", endpoint.parameterName(method, index));
      }
      arguments[index] = suppliedBody;
      return;
    }

    bindBodyParameter(endpoint, method, parameters, arguments, unboundParameterIndexes, request);
  }

  /**
   * Each free parameter is read by its endpoint name. An absent one is null if marked nullable,
   * otherwise 400 "missing_query_parameter". A present but empty value is still parsed: it stays
   * "" for String and fails as 400 for int.
   */
  private static void bindQueryParameters(@Nonnull EndpointDescriptor endpoint, @Nonnull Method method,
      @Nonnull Parameter[] parameters, @Nonnull Object[] arguments,
      @Nonnull List<Integer> unboundParameterIndexes, @Nonnull HttpServletRequest request) {
    for (int index : unboundParameterIndexes) {
      Parameter parameter = parameters[index];
      String name = endpoint.parameterName(method, index);
      String rawValue = request.getParameter(name);
      if (rawValue == null) {
        if (NullableParameters.isNullable(parameter)) {
          arguments[index] = null;
          continue;
        }
        throw ApiException.badRequest("missing_query_parameter",
            "A required query parameter is missing.", "query", name);
      }
      arguments[index] = parseScalar(rawValue, parameter.getType(), "query", name);
    }
  }

  /**
   * With no free parameter, the body and content type are never checked. More than one free
   * parameter is a 500-level IllegalStateException. The body is deserialized straight to the
   * generic parameter type. A JSON null, or a value of another class, fails the isInstance check
   * and gives 400 "object_body_required".
   */
  private void bindBodyParameter(@Nonnull EndpointDescriptor endpoint, @Nonnull Method method,
      @Nonnull Parameter[] parameters, @Nonnull Object[] arguments,
      @Nonnull List<Integer> unboundParameterIndexes, @Nonnull HttpServletRequest request) {
    if (unboundParameterIndexes.isEmpty()) {
      return;
    }
    if (unboundParameterIndexes.size() != 1) {
      throw new IllegalStateException("An @Action method can have at most one request body parameter: "
          + method);
    }
    requireJsonContentType(request);
    int index = unboundParameterIndexes.get(0);
    Object body;
    try {
      body = new Json().fromJsonNullable(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8),
          parameters[index].getParameterizedType(), null, null);
    } catch (IOException | JsonException e) {
      throw invalidJsonException(e, endpoint.parameterName(method, index));
    }
    if (!parameters[index].getType().isInstance(body)) {
      throw ApiException.badRequest("object_body_required",
          "The request body must be a JSON object matching the action request type.", "body",
          endpoint.parameterName(method, index));
    }
    arguments[index] = body;
  }

  /**
   * Repeats the first classification steps of bindAndInvoke without resolving anything, so the two
   * must stay in step, or setter body types will point at the wrong parameter.
   */
  private static @Nonnull List<Parameter> unboundParameters(@Nonnull EndpointDescriptor endpoint, @Nonnull Method method,
      @Nonnull Map<String, String> pathValues) {
    Parameter[] parameters = method.getParameters();
    List<Parameter> unbound = new ArrayList<>();
    for (int index = 0; index < parameters.length; index++) {
      Parameter parameter = parameters[index];
      if (parameter.getType() == ApiPreviewMode.class) {
        continue;
      }
      if (ApiEndpointRegistry.getInstance().getDefinition(parameter.getType()) != null) {
        continue;
      }
      String name = endpoint.parameterName(method, index);
      if (!pathValues.containsKey(name)) {
        unbound.add(parameter);
      }
    }
    return List.copyOf(unbound);
  }

  /**
   * Unwraps InvocationTargetException. Unchecked exceptions, including ApiException thrown by
   * endpoint code, and Errors are rethrown unchanged, so service maps them to their own status.
   * Checked causes are wrapped and end up as 500.
   */
  private static Object invokeMethod(@Nullable Method method, Object target, @Nonnull Object[] arguments) {
    Method invokedMethod = Objects.requireNonNull(method);
    try {
      return invokedMethod.invoke(target, arguments);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("The annotated endpoint method is inaccessible: " + invokedMethod, e);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException runtimeException) {
        throw runtimeException;
      }
      if (cause instanceof Error error) {
        throw error;
      }
      throw new IllegalStateException("The annotated endpoint method failed: " + invokedMethod, cause);
    }
  }

  /**
   * Requires application/json and a top-level JSON object; arrays, scalars and null give 400
   * "object_body_required". Keys must be strings. They are copied into a LinkedHashMap in the
   * parser's iteration order, which fixes the order in which applyProperties sets them.
   */
  private @Nonnull Map<String, Object> readJsonObject(@Nonnull HttpServletRequest request) throws IOException {
    requireJsonContentType(request);
    Object parsed;
    try {
      // EOFException is not a JsonException; normalize it and keep malformed JSON on the 400 path.
      parsed = new Json().fromJsonNullable(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8),
          Object.class, null, null);
    } catch (EOFException | JsonException e) {
      throw invalidJsonException(e, null);
    }
    if (parsed instanceof Map<?, ?> parsedMap) {
      Map<String, Object> result = new LinkedHashMap<>();
      parsedMap.forEach((key, value) -> {
        if (!(key instanceof String)) {
          throw ApiException.badRequest("invalid_property_name",
              "JSON object property names must be strings.", "body", null);
        }
        result.put((String)key, value);
      });
      return result;
    }
    throw ApiException.badRequest("object_body_required", "The request body must be a JSON object.", "body", null);
  }

  /**
   * Logs the parse failure at debug only and returns the 400 instead of throwing it, so callers
   * write "throw invalidJsonException(...)" and the compiler sees the branch end.
   */
  private static @Nonnull ApiException invalidJsonException(@Nonnull Exception exception,
      @Nullable String parameterName) {
    WebAPICoreServerPlugin.LOGGER.debug("invalid_json", exception);
    return ApiException.badRequest("invalid_json", "The request body is not valid JSON.", "body",
        parameterName);
  }

  /**
   * Only the media type before ";" is compared, ignoring case, so "Application/JSON;
   * charset=utf-8" passes. A missing header, or a type such as "application/merge-patch+json",
   * gives 415.
   */
  @SuppressFBWarnings(value = "SERVLET_CONTENT_TYPE",
      justification = "The client-controlled request media type is only normalized and compared with the fixed application/json value.")
  private static void requireJsonContentType(@Nonnull HttpServletRequest request) {
    String contentType = request.getContentType();
    if (contentType == null
        || !contentType.split(";", 2)[0].trim().equalsIgnoreCase("application/json")) {
      throw new ApiException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "unsupported_media_type",
          "The request body must use application/json.");
    }
  }

  /**
   * Null is refused only for primitive Class targets. An Object target takes the value as parsed.
   * Any other target is reached by serializing the value to JSON text and parsing it into the
   * target type, then checking the result against the raw class. Any RuntimeException along the
   * way becomes 400 "invalid_property_value" naming the parameter.
   */
  private static Object convertJsonValue(Object jsonValue, @Nonnull Type type, @Nonnull String parameterName) {
    if (jsonValue == null) {
      if (type instanceof Class<?> rawType && rawType.isPrimitive()) {
        throw ApiException.badRequest("null_for_primitive",
            "A primitive value cannot be null.", "body", parameterName);
      }
      return null;
    }
    if (type == Object.class) {
      return jsonValue;
    }
    // Booleans are strict: a JSON string "true" or a number is refused for a boolean target before
    // any round-trip conversion runs.
    if ((type == boolean.class || type == Boolean.class) && !(jsonValue instanceof Boolean)) {
      throw ApiException.badRequest("invalid_property_value",
          "A request property has an invalid value.", "body", parameterName);
    }
    try {
      StringBuilder serialized = new StringBuilder();
      new Json().toJson(jsonValue, serialized);
      Object converted = new Json().fromJson(serialized.toString(), type);
      Class<?> rawType = rawClassOf(type);
      // Primitive raw types skip the check: the converted value is boxed, and Class.isInstance on
      // a primitive class is always false.
      if (converted != null && rawType != null && !rawType.isPrimitive() && !rawType.isInstance(converted)) {
        throw new IllegalArgumentException("The converted value does not match " + type.getTypeName());
      }
      return converted;
    } catch (RuntimeException e) {
      throw ApiException.badRequest("invalid_property_value",
          "A request property has an invalid value.", "body", parameterName);
    }
  }

  /**
   * Gives null for type variables, wildcards and generic array types, and the caller then skips
   * its instance check.
   */
  private static @Nullable Class<?> rawClassOf(@Nonnull Type type) {
    if (type instanceof Class<?> clazz) {
      return clazz;
    }
    if (type instanceof ParameterizedType parameterizedType
        && parameterizedType.getRawType() instanceof Class<?> rawType) {
      return rawType;
    }
    return null;
  }

  /**
   * Converts a path or query string to a supported scalar. A parse failure, including out-of-range
   * numbers such as "300" for byte, gives 400 "invalid_parameter" tagged with the source. Booleans
   * accept only "true" or "false" in any case, so "1" and "yes" fail. Enum names must match a
   * constant exactly, case included. Types not listed fall through to 400
   * "unsupported_parameter_type".
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object parseScalar(@Nonnull String rawValue, @Nonnull Class<?> type, @Nonnull String source,
      @Nonnull String parameterName) {
    try {
      if (type == String.class) {
        return rawValue;
      }
      if (type == boolean.class || type == Boolean.class) {
        if (!("true".equalsIgnoreCase(rawValue) || "false".equalsIgnoreCase(rawValue))) {
          throw new IllegalArgumentException();
        }
        return Boolean.valueOf(rawValue);
      }
      if (type == int.class || type == Integer.class) {
        return Integer.valueOf(rawValue);
      }
      if (type == long.class || type == Long.class) {
        return Long.valueOf(rawValue);
      }
      if (type == double.class || type == Double.class) {
        return Double.valueOf(rawValue);
      }
      if (type == float.class || type == Float.class) {
        return Float.valueOf(rawValue);
      }
      if (type == short.class || type == Short.class) {
        return Short.valueOf(rawValue);
      }
      if (type == byte.class || type == Byte.class) {
        return Byte.valueOf(rawValue);
      }
      if (type == GUID.class) {
        return GUID.valueOf(rawValue);
      }
      if (type == UUID.class) {
        return UUID.fromString(rawValue);
      }
      if (type == Instant.class) {
        return parseInstant(rawValue);
      }
      if (type.isEnum()) {
        return Enum.valueOf((Class)type, rawValue);
      }
    } catch (RuntimeException e) {
      throw ApiException.badRequest("invalid_parameter",
          "A request parameter has an invalid value.", source, parameterName);
    }
    throw ApiException.badRequest("unsupported_parameter_type",
        "A request parameter uses an unsupported scalar type.", source, parameterName);
  }

  /**
   * Tried in order: an ISO instant with "Z", an ISO date-time with offset, a local date-time in
   * the client zone, and finally a bare date at start of day in that zone. If the last parse also
   * fails, its DateTimeParseException propagates, and parseScalar turns it into 400.
   */
  private static @Nonnull Instant parseInstant(@Nonnull String rawValue) {
    try {
      return Instant.parse(rawValue);
    } catch (DateTimeParseException e) {
      try {
        return OffsetDateTime.parse(rawValue).toInstant();
      } catch (DateTimeParseException ignored) {
        // The zone from ClientTimezone is fetched only after both zone-bearing formats have
        // failed.
        ZoneId userZone = ClientTimezone.getTimeZone().toZoneId();
        try {
          return LocalDateTime.parse(rawValue).atZone(userZone).toInstant();
        } catch (DateTimeParseException eLocal) {
          LocalDate date = LocalDate.parse(rawValue);
          return date.atStartOfDay(userZone).toInstant();
        }
      }
    }
  }

  /**
   * Non-JSON routes write the value raw with their produces type and ignore fields. For JSON,
   * fields are checked before the response is prepared, so an invalid fields parameter still gets
   * a clean 400. The writer is flushed only after the whole value is written.
   */
  private void writeResponse(@Nonnull HttpServletResponse response, int status, @Nonnull RouteDescriptor endpoint,
      Object value, @Nonnull HttpServletRequest request, @Nonnull Map<String, String> pathValues,
      @Nonnull Map<Class<?>, Object> resources) throws IOException {
    if (!"application/json".equalsIgnoreCase(endpoint.produces())) {
      ApiResponseWriter.writeRaw(response, status, endpoint.produces(), value);
      return;
    }
    Set<String> fields = requestedFields(endpoint.namer(), request);
    UTF8StreamWriter writer = ApiResponseWriter.prepareJsonResponse(response, status);
    writeValue(writer, value, fields, request, pathValues, resources);
    writer.flush();
  }

  /**
   * A missing or blank parameter gives an empty set, meaning all properties. Names must be
   * readable properties without a path variable. Splitting with limit -1 keeps empty pieces, so
   * "name," or "a,,b" gives 400. Example: " name , id " becomes {name, id} after trimming.
   */
  private static @Nonnull Set<String> requestedFields(@Nonnull EndpointDescriptor endpoint,
      @Nonnull HttpServletRequest request) {
    String fieldsParameter = request.getParameter("fields");
    if (fieldsParameter == null || fieldsParameter.isBlank()) {
      return Set.of();
    }
    Set<String> writableFields = endpoint.getProperties().stream()
        .filter(property -> property.hasGetter() && !property.hasPathVariable())
        .map(PropertyRoute::getName)
        .collect(Collectors.toSet());
    Set<String> fields = Arrays.stream(fieldsParameter.split(",", -1))
        .map(String::trim)
        .collect(Collectors.toCollection(LinkedHashSet::new));
    if (fields.contains("") || !writableFields.containsAll(fields)) {
      throw ApiException.badRequest("invalid_fields",
          "The fields parameter contains an unknown or unreadable property.", "query", "fields");
    }
    return Set.copyOf(fields);
  }

  /**
   * Null becomes JSON null. A registered endpoint class is written property by property. Iterables
   * and arrays other than byte[] are written element by element with the same fields. A JsonData
   * class is filtered when fields is non-empty. Everything else goes to the Json library
   * unchanged.
   */
  private void writeValue(@Nonnull UTF8StreamWriter writer, Object value, @Nonnull Set<String> fields,
      @Nonnull HttpServletRequest request, @Nonnull Map<String, String> pathValues,
      @Nonnull Map<Class<?>, Object> resources) throws IOException {
    if (value == null) {
      new Json().toJson(null, writer);
      return;
    }
    EndpointDescriptor endpoint = ApiEndpointRegistry.getInstance().getDefinition(value.getClass());
    if (endpoint != null) {
      writeObject(writer, value, endpoint, fields, request, pathValues, resources);
      return;
    }
    if (value instanceof Iterable<?> values) {
      writer.append('[');
      boolean first = true;
      for (Object element : values) {
        if (!first) {
          writer.append(',');
        }
        writeValue(writer, element, fields, request, pathValues, resources);
        first = false;
      }
      writer.append(']');
      return;
    }
    // byte[] is left to the Json library instead of being written element by element here.
    if (value.getClass().isArray() && !(value instanceof byte[])) {
      writer.append('[');
      for (int index = 0; index < Array.getLength(value); index++) {
        if (index > 0) {
          writer.append(',');
        }
        writeValue(writer, Array.get(value, index), fields, request, pathValues, resources);
      }
      writer.append(']');
      return;
    }
    // The filter applies only to the value at this level of a JsonData class; the field names were
    // already validated against the endpoint's properties.
    if (!fields.isEmpty() && value.getClass().isAnnotationPresent(JsonData.class)) {
      new Json().toJson(value, writer, new FieldFilter(fields));
      return;
    }
    new Json().toJson(value, writer);
  }

  /**
   * Filter for the Json writer that skips any declared field whose name is not in the allowed set.
   */
  private static final class FieldFilter implements JsonWriterFilter {
    private final Set<String> allowedFields;

    private FieldFilter(@Nonnull Set<String> allowedFields) {
      this.allowedFields = allowedFields;
    }

    @Override
    public boolean fieldShouldBeIgnored(@Nonnull DeclaredField field, @Nullable Object value) {
      return !allowedFields.contains(field.getName());
    }
  }

  /**
   * Writes properties in the order returned by getProperties(), skipping write-only and
   * path-variable properties and, when fields is set, the unlisted ones. Each value is read
   * through getPropertyValue, so getters can bind parents from resources and parameters from the
   * query. Nested values get an empty fields set, so selection applies only at the top level.
   */
  private void writeObject(@Nonnull UTF8StreamWriter writer, @Nonnull Object value, @Nonnull EndpointDescriptor endpoint,
      @Nonnull Set<String> fields, @Nonnull HttpServletRequest request, @Nonnull Map<String, String> pathValues,
      @Nonnull Map<Class<?>, Object> resources) throws IOException {
    writer.append('{');
    boolean first = true;
    for (PropertyRoute property : endpoint.getProperties()) {
      if (!property.hasGetter() || property.hasPathVariable()) {
        continue;
      }
      if (!fields.isEmpty() && !fields.contains(property.getName())) {
        continue;
      }
      if (!first) {
        writer.append(',');
      }
      new Json().toJson(property.getName(), writer);
      writer.append(':');
      Object propertyValue = getPropertyValue(property, value, endpoint, pathValues, request, resources);
      writeValue(writer, propertyValue, Set.of(), request, pathValues, resources);
      first = false;
    }
    writer.append('}');
  }

  /**
   * On a committed response the error is only logged as a warning. Otherwise resetBuffer discards
   * unsent body content but keeps headers such as Allow before the error is written.
   */
  private static void sendError(@Nonnull HttpServletResponse response, @Nonnull ApiException exception)
      throws IOException {
    if (response.isCommitted()) {
      WebAPICoreServerPlugin.LOGGER.warn("Annotation WebAPI response failed after its response was committed.",
          exception);
      return;
    }
    response.resetBuffer();
    ApiResponseWriter.writeApiError(response, exception);
  }

  /**
   * Tells bindParameters where parameters go that were not bound from preview mode, a parent
   * resource or a path value.
   */
  private enum BindingSource {
    NONE, QUERY, BODY, SUPPLIED_BODY
  }
}
