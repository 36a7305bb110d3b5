/*
 * Extends an OpenAPI model with operations, schemas and tags derived from the endpoint registry's
 * route descriptors. contribute narrows the registry to the context named by the Swagger request
 * path, adds context-index GET operations and the shared ApiError schema, and then, for each
 * available endpoint with routes under that context, registers its Read, Create and Update schemas
 * before adding or merging an operation for each matching route; buildOpenApi runs the same schema
 * and operation steps for a given route list. Operations are keyed by display path and HTTP
 * method, so a second route on the same key is merged into the existing operation rather than
 * replacing it. Descriptions come from the endpoint metadata of the route's method, property or
 * resolver.
 */
package com.inet.plugin.webapi.server.annotation;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ApiPreviewMode;
import com.inet.plugin.webapi.server.annotation.ApiRouteTemplate.ApiRouteSegment;
import com.inet.plugin.webapi.server.swagger.SchemaGenerator;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds the annotation-generated API portion to an already-built OpenAPI document.
 */
@InternalApi
public final class ApiOpenApiContributor {

  /**
   * Holds only static helpers, so no instances are created.
   */
  private ApiOpenApiContributor() {
  }

  /**
   * Contributes operations for the request context and all API endpoints below it.
   *
   * @param openApi the document to extend
   * @param request the Swagger request; its path info selects the API context
   */
  public static void contribute(@Nonnull OpenAPI openApi, @Nonnull HttpServletRequest request) {
    // The document must already carry a Components object, since requireNonNull throws otherwise;
    // a missing schema map is created so the later containsKey and addSchemas calls have a map to
    // work on.
    Components components = Objects.requireNonNull(openApi.getComponents());
    if (components.getSchemas() == null) {
      components.setSchemas(new LinkedHashMap<>());
    }
    // A null result means the path names a context outside this registry, so the document is left
    // untouched; an empty list means no context restriction, and every route then matches.
    List<String> contextSegments = resolveRequestContext(request.getPathInfo());
    if (contextSegments == null) {
      return;
    }

    ApiEndpointRegistry registry = ApiEndpointRegistry.getInstance();
    if (registry.getDefinitions().isEmpty()) {
      return;
    }
    // ApiError must exist before any operation is added, since every operation's error responses
    // reference it by $ref.
    addErrorSchema(components);

    // Context-index schemas are registered only when at least one index path is added, so
    // documents without index paths do not carry them.
    List<ApiRouteTemplate> contextPaths = registry.collectPrefixTemplates(contextSegments, true);
    if (!contextPaths.isEmpty()) {
      addContextIndexSchemas(components);
      contextPaths.forEach(path -> addContextIndexPath(openApi, path));
    }
    // Each endpoint contributes schemas only if it is available and has at least one route under
    // the request context, which keeps the document limited to the requested context.
    for (EndpointDescriptor descriptor : registry.getDefinitions()) {
      if (!isEndpointAvailable(descriptor)) {
        continue;
      }
      List<RouteDescriptor> operations = descriptor.getOperations().stream()
          .filter(route -> matchesRequestPath(route.template(), contextSegments))
          .toList();
      if (operations.isEmpty()) {
        continue;
      }
      // Schemas are added before operations because request and response bodies reference the
      // Read, Create and Update schemas by name.
      addResourceSchemas(components, descriptor);
      for (RouteDescriptor route : operations) {
        addOperation(openApi, components, route);
      }
    }
  }

  /**
   * The ApiContextIndex key is added last, so its presence means both index schemas were already
   * registered by an earlier call.
   */
  private static void addContextIndexSchemas(@Nonnull Components components) {
    if (components.getSchemas().containsKey("ApiContextIndex")) {
      return;
    }
    ObjectSchema endpoint = new ObjectSchema();
    endpoint.addProperty("path", new StringSchema()
        .description("Complete path of an immediate API endpoint branch."));
    endpoint.setRequired(List.of("path"));
    // Closed object: no properties beyond path are allowed in an entry.
    endpoint.setAdditionalProperties(Boolean.FALSE);
    components.addSchemas("ApiContextIndexEndpoint", endpoint);

    ObjectSchema index = new ObjectSchema();
    index.addProperty("path", new StringSchema().description("Complete path of this API context."));
    index.addProperty("message", new StringSchema().description("Explanation of the context-index response."));
    index.addProperty("endpoints", new ArraySchema().items(refSchema("ApiContextIndexEndpoint")));
    index.addProperty("swagger", new StringSchema().description("Contextual Swagger document."));
    index.setRequired(List.of("path", "message", "endpoints", "swagger"));
    index.setAdditionalProperties(Boolean.FALSE);
    components.addSchemas("ApiContextIndex", index);
  }

  /**
   * An existing GET at the same display path is kept, and the index operation only fills an empty
   * slot; since contribute adds these before route operations, a later route GET on the same path
   * is merged into this operation by addOperation.
   */
  private static void addContextIndexPath(@Nonnull OpenAPI openApi, @Nonnull ApiRouteTemplate contextPath) {
    String path = contextPath.display();
    PathItem item = openApi.getPaths() == null ? null : openApi.getPaths().get(path);
    if (item == null) {
      item = new PathItem();
      openApi.path(path, item);
    }
    if (item.getGet() != null) {
      return;
    }

    Operation operation = new Operation();
    operation.setOperationId(contextIndexOperationId(contextPath));
    operation.setDescription("Lists visible immediate endpoint branches below this API context.");
    operation.setParameters(templatePathParameters(contextPath));
    operation.addTagsItem(ensureTagForContext(openApi, contextPath.context()));

    ApiResponses responses = new ApiResponses();
    responses.addApiResponse("200", new ApiResponse()
        .description("API context index.")
        .content(content("application/json", refSchema("ApiContextIndex"))));
    addErrorResponses(responses);
    operation.setResponses(responses);
    item.setGet(operation);
  }

  /**
   * Hex-encoding the UTF-8 bytes of the display path yields an id made only of hex digits that
   * differs per path; for a display path "/a" the bytes 2f 61 give ApiContextIndex_2f61_get.
   */
  private static @Nonnull String contextIndexOperationId(@Nonnull ApiRouteTemplate contextPath) {
    return "ApiContextIndex_"
        + HexFormat.of().formatHex(contextPath.display().getBytes(StandardCharsets.UTF_8)) + "_get";
  }

  /**
   * Tags are looked up by name, so repeated calls for the same context add one tag and keep
   * returning its name.
   */
  private static @Nonnull String ensureTagForContext(@Nonnull OpenAPI openApi, @Nonnull String context) {
    String tagName = contextDisplayName(context);
    if (openApi.getTags() == null) {
      openApi.setTags(new java.util.ArrayList<>());
    }
    if (openApi.getTags().stream().noneMatch(tag -> tagName.equals(tag.getName()))) {
      openApi.addTagsItem(new io.swagger.v3.oas.models.tags.Tag().name(tagName));
    }
    return tagName;
  }

  /**
   * Each variable segment becomes a required string path parameter in template order; unlike
   * operationPathParameters, no descriptions are attached.
   */
  private static @Nonnull List<Parameter> templatePathParameters(@Nonnull ApiRouteTemplate template) {
    return template.segments().stream()
        .filter(ApiRouteSegment::isVariable)
        .map(segment -> new Parameter()
            .name(segment.getVariableName())
            .in("path")
            .required(Boolean.TRUE)
            .schema(new StringSchema()))
        .toList();
  }

  /**
   * Builds an OpenAPI document from the given routes.
   */
  static @Nonnull OpenAPI buildOpenApi(@Nonnull List<RouteDescriptor> operations) {
    // Builds a standalone document with a fresh schema map, so every schema comes from the given
    // routes; endpoint availability is not checked here.
    OpenAPI openApi = new OpenAPI().components(new Components().schemas(new LinkedHashMap<>()));
    Components components = Objects.requireNonNull(openApi.getComponents());
    addErrorSchema(components);
    // distinct() builds each endpoint's three resource schemas once even when several routes share
    // the same descriptor.
    operations.stream()
        .map(RouteDescriptor::namer)
        .distinct()
        .forEach(descriptor -> addResourceSchemas(components, descriptor));
    operations.forEach(operation -> addOperation(openApi, components, operation));
    return openApi;
  }

  /**
   * A false result drops all of this descriptor's operations and schemas from contribute.
   */
  private static boolean isEndpointAvailable(@Nonnull EndpointDescriptor descriptor) {
    try {
      return descriptor.getRegistration().isAvailable();
    } catch (RuntimeException e) {
      // A failing availability check must not hide unrelated endpoint documentation.
      return false;
    }
  }

  /**
   * Example: "/reports/swagger.json" gives the context path "/reports"; a null path, a path not
   * ending in /swagger.json, "/swagger.json" itself (empty context) and "//swagger.json" all give
   * the empty list.
   */
  private static @Nullable List<String> resolveRequestContext(@Nullable String pathInfo) {
    if (pathInfo == null) {
      return List.of();
    }
    String swaggerSuffix = "/swagger.json";
    // The suffix test ignores case, while the substring keeps the caller's original casing of the
    // context part.
    if (!pathInfo.toLowerCase(java.util.Locale.ROOT).endsWith(swaggerSuffix)) {
      return List.of();
    }
    String contextPath = pathInfo.substring(0, pathInfo.length() - swaggerSuffix.length());
    if (contextPath.isEmpty() || "/".equals(contextPath)) {
      return List.of();
    }
    ApiEndpointRegistry registry = ApiEndpointRegistry.getInstance();
    if (!registry.ownsContext(contextPath)) {
      // Not a context of this registry; nothing is contributed.
      return null;
    }
    return ApiPathNormalizer.request(contextPath);
  }

  /**
   * Prefix match: each request segment must equal the route segment at the same position after
   * normalizeKey, while variable route segments accept any value. Example: the context [reports,
   * 7] matches a template of reports, variable id, pages, but not a template with fewer than two
   * segments; an empty context matches every template.
   */
  private static boolean matchesRequestPath(@Nonnull ApiRouteTemplate routeTemplate,
      @Nonnull List<String> requestContext) {
    if (requestContext.size() > routeTemplate.size()) {
      return false;
    }
    for (int i = 0; i < requestContext.size(); i++) {
      ApiRouteSegment routeSegment = routeTemplate.segments().get(i);
      if (!routeSegment.isVariable() && !ApiPathNormalizer.normalizeKey(routeSegment.getStaticText())
          .equals(ApiPathNormalizer.normalizeKey(requestContext.get(i)))) {
        return false;
      }
    }
    return true;
  }

  /**
   * The names come from schemaNameFor with the suffixes Read, Create and Update; Create and Update
   * are built identically from the writable properties, while Read uses the readable ones.
   */
  private static void addResourceSchemas(@Nonnull Components components, @Nonnull EndpointDescriptor descriptor) {
    components.addSchemas(schemaNameFor(descriptor, "Read"), buildResourceSchema(components, descriptor, false));
    components.addSchemas(schemaNameFor(descriptor, "Create"), buildResourceSchema(components, descriptor, true));
    components.addSchemas(schemaNameFor(descriptor, "Update"), buildResourceSchema(components, descriptor, true));
  }

  private static @Nonnull Schema<?> buildResourceSchema(@Nonnull Components components,
      @Nonnull EndpointDescriptor descriptor, boolean writeDirection) {
    // Starts closed with additionalProperties false; a path-variable property later replaces this
    // with its value schema.
    ObjectSchema schema = new ObjectSchema();
    schema.setAdditionalProperties(Boolean.FALSE);
    for (PropertyRoute property : descriptor.getProperties()) {
      // Read schemas take properties with a getter and write schemas those with a setter; a
      // property lacking the relevant accessor, or whose type cannot be determined, is left out.
      if (writeDirection ? !property.hasSetter() : !property.hasGetter()) {
        continue;
      }
      // The write direction resolves the setter's input type via propertyType, which can differ
      // from the getter's value type.
      Type type = writeDirection ? propertyType(descriptor, property) : property.getValueType();
      if (type == null) {
        continue;
      }
      Schema<?> propertySchema = SchemaGenerator.create(components).toSchema(type);
      propertySchema = withDescription(propertySchema, propertyDescription(descriptor, property, writeDirection));
      // If several path-variable properties exist, the last one processed sets
      // additionalProperties.
      if (property.hasPathVariable()) {
        // A path-variable property describes the values of arbitrary object keys.
        schema.setAdditionalProperties(propertySchema);
      } else {
        schema.addProperty(property.getName(), propertySchema);
      }
    }
    return schema;
  }

  private static void addOperation(@Nonnull OpenAPI openApi, @Nonnull Components components,
      @Nonnull RouteDescriptor route) {
    // The tag is ensured first so it is in the document's tag list even when this route is merged
    // into an existing operation.
    String tag = ensureResourceTag(openApi, route.namer());
    String path = route.template().display();
    PathItem item = openApi.getPaths() == null ? null : openApi.getPaths().get(path);
    if (item == null) {
      item = new PathItem();
      openApi.path(path, item);
    }
    // routePath holds the HTTP method name that picks the PathItem slot; a second route on the
    // same path and method, for example one with another produces type or format, is merged into
    // the operation already there.
    Operation operation = operationFor(item, route.routePath());
    if (operation == null) {
      operation = buildOperation(components, route);
      setOperation(item, route.routePath(), operation);
    } else {
      mergeResponse(components, operation, route);
    }
    // The containment check prevents a duplicate tag when merged routes share a resource tag.
    if (operation.getTags() == null || !operation.getTags().contains(tag)) {
      operation.addTagsItem(tag);
    }
  }

  /**
   * The tag description is taken from the endpoint metadata only when the tag is first created;
   * later descriptors mapping to the same tag name do not change it.
   */
  private static @Nonnull String ensureResourceTag(@Nonnull OpenAPI openApi, @Nonnull EndpointDescriptor descriptor) {
    String tagName = resourceTagName(descriptor);
    if (openApi.getTags() == null) {
      openApi.setTags(new java.util.ArrayList<>());
    }
    if (openApi.getTags().stream().noneMatch(tag -> tagName.equals(tag.getName()))) {
      io.swagger.v3.oas.models.tags.Tag tag = new io.swagger.v3.oas.models.tags.Tag().name(tagName);
      String description = descriptor.getParameterNames().description();
      if (!description.isBlank()) {
        tag.setDescription(description);
      }
      openApi.addTagsItem(tag);
    }
    return tagName;
  }

  /**
   * Uses only static segments: the first names the context, the last the resource. Example:
   * reports, variable id, pages yields "Reports / Pages", with the plugin's display name in place
   * of Reports when one exists; a template whose only static text is reports yields just the
   * context name. The template needs at least one static segment for get(0).
   */
  private static @Nonnull String resourceTagName(@Nonnull EndpointDescriptor descriptor) {
    List<String> names = descriptor.getEndpointTemplate().segments().stream()
        .filter(segment -> !segment.isVariable())
        .map(ApiRouteSegment::getStaticText)
        .toList();
    String context = names.get(0);
    String contextDisplay = contextDisplayName(context);
    String lastSegment = names.get(names.size() - 1);
    return lastSegment.equals(context) ? contextDisplay : contextDisplay + " / " + humanizeSegment(lastSegment);
  }

  /**
   * Prefers the owning plugin's display name in the thread's client locale; when the context has
   * no plugin, the plugin has no description, or the name is null or blank, it falls back to
   * humanizeSegment.
   */
  private static @Nonnull String contextDisplayName(@Nonnull String context) {
    String pluginId = ApiEndpointRegistry.getInstance().pluginIdForContext(context);
    if (pluginId != null) {
      ServerPluginDescription description = ServerPluginManager.getInstance().getPluginDescription(pluginId);
      if (description != null) {
        String displayName = description.getDisplayName("id", ClientLocale.getThreadLocale());
        if (displayName != null && !displayName.isBlank()) {
          return displayName;
        }
      }
    }
    return humanizeSegment(context);
  }

  /**
   * Splits on hyphens and underscores, drops empty pieces and upper-cases each piece's first
   * character, so "user-groups_list" becomes "User Groups List" and "a--b" becomes "A B".
   */
  private static @Nonnull String humanizeSegment(@Nonnull String segment) {
    return Arrays.stream(segment.split("[-_]"))
        .filter(part -> !part.isEmpty())
        .map(part -> Character.toUpperCase(part.charAt(0)) + part.substring(1))
        .collect(Collectors.joining(" "));
  }

  /**
   * Parameter order is path variables, then method query parameters, then fields, then format;
   * addQueryParameters skips names already present, so this order decides which definition wins
   * when names clash.
   */
  private static @Nonnull Operation buildOperation(@Nonnull Components components, @Nonnull RouteDescriptor route) {
    Operation operation = new Operation();
    operation.setOperationId(operationId(route));
    operation.setDescription(operationDescription(route));
    operation.setParameters(operationPathParameters(route));
    addQueryParameters(components, operation, route);
    addFieldsParameter(operation, route);
    addFormatParameter(operation, route);
    addRequestBody(components, operation, route);
    addResponses(components, operation, route);
    return operation;
  }

  private static void addQueryParameters(@Nonnull Components components, @Nonnull Operation operation,
      @Nonnull RouteDescriptor route) {
    Method method = route.method();
    // Only GET and DELETE routes backed by a method get query parameters; for other methods the
    // remaining parameters form the request body instead, as bodySchema shows.
    if (method == null || (!"GET".equals(route.routePath()) && !"DELETE".equals(route.routePath()))) {
      return;
    }
    EndpointDescriptor ownerDescriptor = route.namer();
    ownerDescriptor.getParameterNames().memberForMethod(method);
    // methodParameters removes path variables, endpoint-typed parameters and ApiPreviewMode,
    // leaving the actual query inputs.
    for (java.lang.reflect.Parameter parameter : methodParameters(ownerDescriptor, method, route.template())) {
      String name = ownerDescriptor.parameterNameOf(method, parameter);
      // A name already present is skipped, which also keeps mergeResponse from adding a second
      // copy when another route shares this operation.
      if (operation.getParameters() != null
          && operation.getParameters().stream().anyMatch(existing -> name.equals(existing.getName()))) {
        continue;
      }
      io.swagger.v3.oas.models.parameters.Parameter schemaParameter =
          new io.swagger.v3.oas.models.parameters.Parameter()
              .name(name)
              .in("query")
              .required(!NullableParameters.isNullable(parameter))
              .schema(SchemaGenerator.create(components).toSchema(parameter.getParameterizedType()));
      String description = parameterDescription(route, parameter);
      if (!description.isBlank()) {
        schemaParameter.setDescription(description);
      }
      operation.addParametersItem(schemaParameter);
    }
  }

  private static @Nonnull List<io.swagger.v3.oas.models.parameters.Parameter> operationPathParameters(
      @Nonnull RouteDescriptor route) {
    // Walks the template in order, so path parameters appear in the order their variables occur in
    // the path.
    List<io.swagger.v3.oas.models.parameters.Parameter> parameters = new java.util.ArrayList<>();
    for (ApiRouteSegment segment : route.template().segments()) {
      if (segment.isVariable()) {
        io.swagger.v3.oas.models.parameters.Parameter parameter =
            new io.swagger.v3.oas.models.parameters.Parameter()
                .name(segment.getVariableName())
                .in("path")
                .required(Boolean.TRUE)
                .schema(new StringSchema());
        // Falls back to resolver documentation when the route's own method does not describe the
        // variable.
        String description = pathParameterDescription(route, segment.getVariableName());
        if (!description.isBlank()) {
          parameter.setDescription(description);
        }
        parameters.add(parameter);
      }
    }
    return parameters;
  }

  private static void addFieldsParameter(@Nonnull Operation operation, @Nonnull RouteDescriptor route) {
    // Only single-model and collection reads get the property projection parameter.
    if (route.kind() != RouteKind.MODEL_GET && route.kind() != RouteKind.COLLECTION_GET) {
      return;
    }
    // Form style without explode means the list is sent as one comma-separated value, such as
    // fields=id,name.
    Parameter parameter = new Parameter()
        .name("fields")
        .in("query")
        .required(Boolean.FALSE)
        .style(Parameter.StyleEnum.FORM)
        .explode(Boolean.FALSE)
        .schema(new StringSchema());
    parameter.setDescription("Comma-separated readable properties to include in the JSON response.");
    operation.addParametersItem(parameter);
  }

  private static void addFormatParameter(@Nonnull Operation operation, @Nonnull RouteDescriptor route) {
    if (route.format().isEmpty()) {
      return;
    }
    // The parameter starts as a one-value enum; mergeResponse appends the formats of other routes
    // sharing the operation, so routes with formats csv and pdf end up with enum [csv, pdf].
    StringSchema schema = new StringSchema();
    schema.addEnumItem(route.format());
    operation.addParametersItem(new Parameter()
        .name("format")
        .in("query")
        .required(Boolean.FALSE)
        .schema(schema));
  }

  private static void addRequestBody(@Nonnull Components components, @Nonnull Operation operation,
      @Nonnull RouteDescriptor route) {
    // An action with an uploaded-file parameter gets a multipart body, and this check runs before
    // the switch so the JSON body path is not used for it.
    if (route.kind() == RouteKind.ACTION && hasFileParameter(route)) {
      addMultipartBody(components, operation, route);
      return;
    }
    // CREATE and MODEL_UPDATE reference the named resource schemas, PROPERTY_SET describes the
    // setter's input type and ACTION uses its single non-file parameter; other kinds, and an
    // ACTION yielding null, get no request body.
    Schema<?> schema = switch (route.kind()) {
      case CREATE -> refSchema(schemaNameFor(route.namer(), "Create"));
      case MODEL_UPDATE -> refSchema(schemaNameFor(route.namer(), "Update"));
      case PROPERTY_SET -> SchemaGenerator.create(components)
          .toSchema(propertyType(route.namer(), Objects.requireNonNull(route.property())));
      case ACTION -> bodySchema(components, route);
      default -> null;
    };
    if (schema != null) {
      // Whenever a JSON body is documented it is marked required.
      RequestBody requestBody = new RequestBody()
          .required(Boolean.TRUE)
          .content(content("application/json", schema));
      String description = requestBodyDescription(route);
      if (!description.isBlank()) {
        requestBody.setDescription(description);
      }
      operation.setRequestBody(requestBody);
    }
  }

  private static void addMultipartBody(@Nonnull Components components, @Nonnull Operation operation,
      @Nonnull RouteDescriptor route) {
    // The route must have a method here; hasFileParameter already returned false for routes
    // without one.
    Method method = Objects.requireNonNull(route.method());
    List<java.lang.reflect.Parameter> parameters = methodParameters(route.namer(), method, route.template());
    ObjectSchema schema = new ObjectSchema();
    List<String> requiredParts = new java.util.ArrayList<>();
    io.swagger.v3.oas.models.media.MediaType mediaType = new io.swagger.v3.oas.models.media.MediaType();

    // Only the first non-file parameter becomes the "json" part, declared with an application/json
    // encoding and required unless nullable.
    parameters.stream().filter(parameter -> !UploadedFileParameters.isUploadedFileParameter(parameter))
        .findFirst()
        .ifPresent(parameter -> {
          schema.addProperty("json", SchemaGenerator.create(components).toSchema(parameter.getParameterizedType()));
          if (!NullableParameters.isNullable(parameter)) {
            requiredParts.add("json");
          }
          mediaType.addEncoding("json", new io.swagger.v3.oas.models.media.Encoding()
              .contentType("application/json"));
        });

    // Each file parameter becomes a binary part under its parameter name; a list-typed file
    // parameter becomes an array of binary strings.
    for (java.lang.reflect.Parameter parameter : parameters) {
      if (!UploadedFileParameters.isUploadedFileParameter(parameter)) {
        continue;
      }
      String partName = route.namer().parameterNameOf(method, parameter);
      Schema<?> fileSchema = binaryFileSchema();
      if (UploadedFileParameters.isUploadedFileList(parameter)) {
        fileSchema = new ArraySchema().items(binaryFileSchema());
      }
      String description = parameterDescription(route, parameter);
      if (!description.isBlank()) {
        fileSchema.setDescription(description);
      }
      schema.addProperty(partName, fileSchema);
      if (!NullableParameters.isNullable(parameter)) {
        requiredParts.add(partName);
      }
    }
    // The body is required only when at least one part is required; with only nullable parts, no
    // required list is set and the body is optional.
    if (!requiredParts.isEmpty()) {
      schema.setRequired(requiredParts);
    }
    mediaType.setSchema(schema);
    RequestBody requestBody = new RequestBody()
        .required(!requiredParts.isEmpty())
        .content(new Content().addMediaType("multipart/form-data", mediaType));
    String description = requestBodyDescription(route);
    String multipartDescription = "Send JSON data in the 'json' part with application/json. A single file parameter "
        + "accepts any part name; multiple file parameters use their documented names, and a file list receives "
        + "the remaining file parts.";
    // The fixed multipart explanation is always present, placed after any documented body
    // description and a blank line.
    String finalDescription = description.isBlank() ? multipartDescription : description + "\n\n" + multipartDescription;
    if (!finalDescription.isBlank()) {
      requestBody.setDescription(finalDescription);
    }
    operation.setRequestBody(requestBody);
  }

  /**
   * Format binary marks a string schema as raw file content in OpenAPI.
   */
  private static @Nonnull StringSchema binaryFileSchema() {
    StringSchema schema = new StringSchema();
    schema.setFormat("binary");
    return schema;
  }

  /**
   * Returns false for routes without a method, so such actions never take the multipart path.
   */
  private static boolean hasFileParameter(@Nonnull RouteDescriptor route) {
    Method method = route.method();
    return method != null && methodParameters(route.namer(), method, route.template()).stream()
        .anyMatch(UploadedFileParameters::isUploadedFileParameter);
  }

  private static @Nullable Schema<?> bodySchema(@Nonnull Components components, @Nonnull RouteDescriptor route) {
    // GET and DELETE actions take their inputs as query parameters, so they get no body schema.
    if ("GET".equals(route.routePath()) || "DELETE".equals(route.routePath()) || route.method() == null) {
      return null;
    }
    List<java.lang.reflect.Parameter> bodyParameters =
        methodParameters(route.namer(), route.method(), route.template()).stream()
            .filter(parameter -> !UploadedFileParameters.isUploadedFileParameter(parameter))
            .toList();
    // No remaining parameter means no body; exactly one becomes the body schema.
    if (bodyParameters.isEmpty()) {
      return null;
    }
    if (bodyParameters.size() == 1) {
      return SchemaGenerator.create(components).toSchema(bodyParameters.get(0).getParameterizedType());
    }
    // Two or more non-file parameters cannot map to one JSON body, so generation fails with
    // IllegalStateException, which escapes contribute and buildOpenApi.
    throw new IllegalStateException("An @Action method can have at most one request body parameter: "
        + route.method());
  }

  private static void addResponses(@Nonnull Components components, @Nonnull Operation operation,
      @Nonnull RouteDescriptor route) {
    ApiResponses responses = new ApiResponses();
    Schema<?> schema = responseSchema(components, route);
    // CREATE always uses 201; otherwise a missing response schema gives 204 and a present one 200.
    // Example: an ACTION returning void has no schema and is documented as 204 "No content.".
    String successStatus = route.kind() == RouteKind.CREATE ? "201" : schema == null ? "204" : "200";
    String responseDescription = responseDescription(route);
    ApiResponse response = new ApiResponse().description(responseDescription.isBlank()
        ? (successStatus.equals("204") ? "No content." : "Successful response.") : responseDescription);
    // The media type is the route's produces value, so non-JSON routes describe a string body
    // under their own type.
    if (schema != null) {
      response.setContent(content(route.produces(), schema));
    }
    responses.addApiResponse(successStatus, response);
    addErrorResponses(responses);
    operation.setResponses(responses);
  }

  private static @Nullable Schema<?> responseSchema(@Nonnull Components components, @Nonnull RouteDescriptor route) {
    // Any non-JSON media type is documented as a plain string regardless of route kind.
    if (!"application/json".equalsIgnoreCase(route.produces())) {
      return new StringSchema();
    }
    return switch (route.kind()) {
      // Model creates, updates and reads all return the resource's Read schema by reference.
      case CREATE, MODEL_UPDATE, MODEL_GET -> refSchema(schemaNameFor(route.namer(), "Read"));
      case PROPERTY_SET, PROPERTY_GET -> {
        PropertyRoute property = Objects.requireNonNull(route.property());
        // Property routes describe the getter's value type, or no body when it is unknown.
        yield property.getValueType() == null
            ? null : SchemaGenerator.create(components).toSchema(property.getValueType());
      }
      // Void actions return no body, which addResponses turns into 204.
      case ACTION -> route.method() == null || route.method().getReturnType() == void.class
          ? null : typeSchema(components, route.method().getGenericReturnType());
      // COLLECTION_GET requires a method; its generic return type lets typeSchema recognize lists
      // of endpoint types.
      case COLLECTION_GET -> typeSchema(components, Objects.requireNonNull(route.method()).getGenericReturnType());
      case DELETE -> null;
    };
  }

  private static @Nonnull Schema<?> typeSchema(@Nonnull Components components, @Nonnull Type type) {
    // Registered endpoint classes are referenced by their Read schema instead of being generated
    // again from the Java type.
    if (type instanceof Class<?> clazz) {
      EndpointDescriptor descriptor = ApiEndpointRegistry.getInstance().getDefinition(clazz);
      return descriptor == null
          ? SchemaGenerator.create(components).toSchema(type)
          : refSchema(schemaNameFor(descriptor, "Read"));
    }
    // A type with exactly one type argument that is a registered endpoint class, such as a List of
    // an endpoint, becomes an array of that Read schema; wildcards, nested generics and other
    // arguments fall through to the generator.
    if (type instanceof ParameterizedType parameterizedType
        && parameterizedType.getActualTypeArguments().length == 1
        && parameterizedType.getActualTypeArguments()[0] instanceof Class<?> elementClass) {
      EndpointDescriptor descriptor = ApiEndpointRegistry.getInstance().getDefinition(elementClass);
      if (descriptor != null) {
        return new ArraySchema().items(refSchema(schemaNameFor(descriptor, "Read")));
      }
    }
    return SchemaGenerator.create(components).toSchema(type);
  }

  private static void mergeResponse(@Nonnull Components components, @Nonnull Operation operation,
      @Nonnull RouteDescriptor route) {
    // Only a 200 response gains the route's media type; operations documented as 201 or 204 keep
    // their existing response unchanged.
    ApiResponse response = operation.getResponses().get("200");
    if (response != null) {
      if (response.getContent() == null) {
        response.setContent(new Content());
      }
      response.getContent().addMediaType(route.produces(), new io.swagger.v3.oas.models.media.MediaType()
          .schema(responseSchema(components, route)));
    }
    // A route with a format either creates the format parameter or extends its enum with this
    // route's value.
    if (!route.format().isEmpty()) {
      Parameter format = operation.getParameters().stream()
          .filter(parameter -> "format".equals(parameter.getName()))
          .findFirst().orElse(null);
      if (format == null) {
        addFormatParameter(operation, route);
      } else if (format.getSchema() instanceof StringSchema schema) {
        schema.addEnumItem(route.format());
      }
    }
    // Query parameters with new names are appended, and names already present are skipped.
    addQueryParameters(components, operation, route);
  }

  private static void addErrorResponses(@Nonnull ApiResponses responses) {
    // Nine fixed error statuses all share the ApiError body by reference, so callers must have
    // added ApiError first.
    for (String status : List.of("400", "403", "404", "405", "406", "409", "413", "415", "500")) {
      responses.addApiResponse(status, new ApiResponse()
          .description("JSON error response.")
          .content(content("application/json", refSchema("ApiError"))));
    }
  }

  /**
   * Keyed by name, so contribute and buildOpenApi can each call it without replacing an existing
   * ApiError schema.
   */
  private static void addErrorSchema(@Nonnull Components components) {
    if (components.getSchemas().containsKey("ApiError")) {
      return;
    }
    ObjectSchema schema = new ObjectSchema();
    schema.addProperty("status", new IntegerSchema().format("int32"));
    schema.addProperty("code", new StringSchema());
    schema.addProperty("message", new StringSchema());
    schema.addProperty("details", new ArraySchema().items(new ObjectSchema()));
    schema.setRequired(List.of("status", "code", "message"));
    schema.setAdditionalProperties(Boolean.FALSE);
    components.addSchemas("ApiError", schema);
  }

  /**
   * Returns the method parameters that are neither path variables of the route, endpoint
   * resources nor the preview mode.
   */
  static @Nonnull List<java.lang.reflect.Parameter> methodParameters(@Nonnull EndpointDescriptor ownerDescriptor,
      @Nonnull Method method, @Nonnull ApiRouteTemplate routeTemplate) {
    // Route variable names are compared with the name the descriptor assigns to each parameter by
    // position, so a parameter bound to a path variable is excluded.
    List<String> variableNames = routeTemplate.segments().stream()
        .filter(ApiRouteSegment::isVariable)
        .map(ApiRouteSegment::getVariableName)
        .toList();
    List<java.lang.reflect.Parameter> parameters = new java.util.ArrayList<>();
    java.lang.reflect.Parameter[] methodParameters = method.getParameters();
    for (int i = 0; i < methodParameters.length; i++) {
      java.lang.reflect.Parameter parameter = methodParameters[i];
      // A parameter is kept only if it is not ApiPreviewMode, its type is not a registered
      // endpoint, and its descriptor name is not a route variable.
      if (parameter.getType() != ApiPreviewMode.class
          && ApiEndpointRegistry.getInstance().getDefinition(parameter.getType()) == null
          && !variableNames.contains(ownerDescriptor.parameterName(method, i))) {
        parameters.add(parameter);
      }
    }
    return parameters;
  }

  private static @Nullable Type propertyType(@Nonnull EndpointDescriptor descriptor,
      @Nonnull PropertyRoute property) {
    // Prefers the recorded setter value type; otherwise the setter method is checked against the
    // combined instance and property template, and a type is returned only when exactly one
    // parameter remains. No setter method, or zero or several remaining parameters, give null, and
    // callers then leave the type out.
    Type type = property.getSetterValueType();
    if (type != null) {
      return type;
    }
    Method setter = property.getSetterMethod();
    if (setter == null) {
      return null;
    }
    List<java.lang.reflect.Parameter> methodParameters = methodParameters(descriptor, setter,
        descriptor.getInstanceTemplate().append(property.getTemplate()));
    return methodParameters.size() == 1 ? methodParameters.get(0).getParameterizedType() : null;
  }

  private static @Nonnull String parameterDescription(@Nonnull RouteDescriptor route,
      java.lang.reflect.@Nonnull Parameter parameter) {
    Method method = route.method();
    // Routes without a method have no parameter metadata, so the description is empty.
    if (method == null) {
      return "";
    }
    String parameterName = route.namer().parameterNameOf(method, parameter);
    return documentedParameterDescription(route.namer(), method, parameterName);
  }

  private static @Nonnull String documentedParameterDescription(@Nonnull EndpointDescriptor descriptor,
      @Nonnull Method method, @Nonnull String parameterName) {
    // Looks up the method's documented parameters by name; the first match wins and an
    // undocumented name yields an empty string.
    return descriptor.getParameterNames().memberForMethod(method).parameters().stream()
        .filter(parameter -> parameter.name().equals(parameterName))
        .map(EndpointMetadata.ParameterMetadata::description)
        .findFirst()
        .orElse("");
  }

  private static @Nonnull String pathParameterDescription(@Nonnull RouteDescriptor route,
      @Nonnull String pathVariableName) {
    Method method = route.method();
    if (method != null) {
      String description = documentedParameterDescription(route.namer(), method, pathVariableName);
      if (!description.isBlank()) {
        return description;
      }
    }
    // Falls back to the resolver of the endpoint whose instance template is a prefix of the route
    // and contains a variable with this name, picking the longest such template; on equal length
    // the earlier candidate in getDefinitions is kept because the comparison is strict.
    EndpointDescriptor ownerDescriptor = null;
    for (EndpointDescriptor candidate : ApiEndpointRegistry.getInstance().getDefinitions()) {
      if (candidate.getResolver() != null
          && route.template().startsWith(candidate.getInstanceTemplate())
              && !candidate.getInstanceTemplate().segments().stream()
                  .noneMatch(segment -> pathVariableName.equals(segment.getVariableName()))
              && (ownerDescriptor == null
                  || candidate.getInstanceTemplate().size() > ownerDescriptor.getInstanceTemplate().size())) {
        ownerDescriptor = candidate;
      }
    }
    return ownerDescriptor == null ? "" : documentedParameterDescription(ownerDescriptor,
        Objects.requireNonNull(ownerDescriptor.getResolver()), pathVariableName);
  }

  private static @Nonnull String requestBodyDescription(@Nonnull RouteDescriptor route) {
    Method method = route.method();
    // Actions describe their body from their single remaining parameter; property sets use the
    // setter method's single remaining parameter, or the property's setter documentation when
    // there is no setter method.
    if (route.kind() == RouteKind.ACTION && method != null) {
      List<java.lang.reflect.Parameter> bodyParameters =
          methodParameters(route.namer(), method, route.template());
      return bodyParameters.size() == 1 ? parameterDescription(route, bodyParameters.get(0)) : "";
    }
    if (route.kind() == RouteKind.PROPERTY_SET && route.property() != null) {
      Method setter = route.property().getSetterMethod();
      if (setter != null) {
        List<java.lang.reflect.Parameter> setterParameters = methodParameters(route.namer(), setter,
            route.namer().getInstanceTemplate().append(route.property().getTemplate()));
        return setterParameters.size() == 1 ? parameterDescription(route, setterParameters.get(0)) : "";
      }
      return propertyDescription(route.namer(), route.property(), true);
    }
    return "";
  }

  private static @Nonnull String responseDescription(@Nonnull RouteDescriptor route) {
    Method method = route.method();
    // Uses the documented return description of the route's method; routes without a method get an
    // empty string.
    return method == null
        ? "" : route.namer().getParameterNames().memberForMethod(method).returns();
  }

  private static @Nonnull String propertyDescription(@Nonnull EndpointDescriptor descriptor,
      @Nonnull PropertyRoute property, boolean input) {
    EndpointMetadata.MemberMetadata member;
    // input selects the setter side and otherwise the getter side; a method is preferred over a
    // field, and with neither the description is empty.
    if (input) {
      Method setter = property.getSetterMethod();
      Field field = property.getSetterField();
      member = setter != null ? descriptor.getParameterNames().memberForMethod(setter)
          : field == null ? null : descriptor.getParameterNames().memberForField(field);
    } else {
      Method getter = property.getGetterMethod();
      Field field = property.getGetterField();
      member = getter != null ? descriptor.getParameterNames().memberForMethod(getter)
          : field == null ? null : descriptor.getParameterNames().memberForField(field);
    }
    return member == null ? "" : member.description();
  }

  private static @Nonnull String operationDescription(@Nonnull RouteDescriptor route) {
    // Chooses the most specific source: method documentation, else property documentation (setter
    // side only for PROPERTY_SET), else the endpoint's own description.
    if (route.method() != null) {
      return route.namer().getParameterNames().memberForMethod(route.method()).description();
    }
    if (route.property() != null) {
      return propertyDescription(route.namer(), route.property(),
          route.kind() == RouteKind.PROPERTY_SET);
    }
    return route.namer().getParameterNames().description();
  }

  private static @Nonnull String schemaNameFor(@Nonnull EndpointDescriptor descriptor, @Nonnull String suffix) {
    // Drops a trailing Endpoint from the simple class name, so UserEndpoint with suffix Read gives
    // UserRead; a class without that suffix keeps its full simple name.
    String base = descriptor.getEndpointClass().getSimpleName();
    if (base.endsWith("Endpoint")) {
      base = base.substring(0, base.length() - "Endpoint".length());
    }
    return base + suffix;
  }

  private static @Nonnull String operationId(@Nonnull RouteDescriptor route) {
    String base = route.namer().getEndpointClass().getSimpleName();
    String name;
    if (route.property() != null) {
      name = route.property().getName();
    } else if (route.method() != null) {
      name = route.method().getName();
    } else {
      name = route.kind().name().toLowerCase();
    }
    // Combines class, member and lower-cased HTTP method: UserEndpoint with property name on GET
    // gives UserEndpoint_name_get, and a route without property or method uses the lower-cased
    // kind name, such as UserEndpoint_delete_delete.
    return base + "_" + name + "_" + route.routePath().toLowerCase();
  }

  private static @Nonnull Schema<?> refSchema(@Nonnull String schemaName) {
    // Builds a bare $ref into the components schemas section by name; the target's existence is
    // not checked here.
    return new Schema().$ref("#/components/schemas/" + schemaName);
  }

  private static @Nonnull Schema<?> withDescription(@Nonnull Schema<?> schema, @Nullable String description) {
    if (description == null || description.isBlank()) {
      return schema;
    }
    // OpenAPI 3.0 ignores siblings of $ref, so a referenced schema is wrapped in allOf with the
    // description on the wrapper; inline schemas are described in place and returned as the same
    // object.
    if (schema.get$ref() != null) {
      Schema<?> wrapper = new Schema();
      wrapper.setDescription(description);
      wrapper.setAllOf(List.of(new Schema().$ref(schema.get$ref())));
      return wrapper;
    }
    schema.setDescription(description);
    return schema;
  }

  private static @Nonnull Content content(@Nonnull String mediaType, @Nonnull Schema<?> schema) {
    return new Content().addMediaType(mediaType, new io.swagger.v3.oas.models.media.MediaType().schema(schema));
  }

  private static @Nullable Operation operationFor(@Nonnull PathItem pathItem, @Nonnull String method) {
    // Maps the route's HTTP method to its PathItem slot; an unknown method yields null, so
    // addOperation builds a new operation and then setOperation throws.
    return switch (method) {
      case "GET" -> pathItem.getGet();
      case "POST" -> pathItem.getPost();
      case "PUT" -> pathItem.getPut();
      case "PATCH" -> pathItem.getPatch();
      case "DELETE" -> pathItem.getDelete();
      default -> null;
    };
  }

  private static void setOperation(@Nonnull PathItem pathItem, @Nonnull String method,
      @Nonnull Operation operation) {
    // Mirrors operationFor for writing; methods other than the five listed throw
    // IllegalArgumentException.
    switch (method) {
      case "GET" -> pathItem.setGet(operation);
      case "POST" -> pathItem.setPost(operation);
      case "PUT" -> pathItem.setPut(operation);
      case "PATCH" -> pathItem.setPatch(operation);
      case "DELETE" -> pathItem.setDelete(operation);
      default -> throw new IllegalArgumentException("Unsupported HTTP method: " + method);
    }
  }
}
