/*
 * Builds an OpenAPI description of the installed Web API extensions for one request and writes it
 * as JSON. service fills in info, server and components, registers security schemes, then narrows
 * the extension list by an optional API name from the path and by the user's permissions. Each
 * remaining extension gets a tag, and addExtension walks its handler tree through the recursive
 * addHandler, which creates path items via createPathItem. createPathItem adds a POST operation
 * with generated body and response schemas, then merges swagger annotations from the handler
 * class. All steps share one OpenAPI object and its Components, which must exist before schemas or
 * security schemes are added.
 */
package com.inet.plugin.webapi.server.swagger;

import com.inet.config.ConfigValue;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.annotation.PathInfo;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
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
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles swagger.json requests and builds the OpenAPI description of the Web API extensions.
 */
public class SwaggerJsonService {

    /**
     * When this is false, service drops extensions the current user may not access and adds a hint
     * to the info description; when true, every extension stays listed.
     */
    private static final ConfigValue<Boolean> allowPublicAccess = new ConfigValue<>(WebApiStructureProvider.swaggerPublicEnabled);

    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static SwaggerJsonService instance;

    /**
     * @return the singleton
     */
    public static SwaggerJsonService getInstance() {
        if (instance == null) {
            instance = new SwaggerJsonService();
        }
        return instance;
    }

    /**
     * @param req  the http request
     * @param resp the http response
     */
    public void service(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp) throws IOException {
        OpenAPI swagger = new OpenAPI();
        String singleApi = null;
        // The first path token, if any, names a single extension to describe; with no tokens the
        // whole API is described.
        List<String> tokens = PathTokenizer.convertPathToTokens(req.getPathInfo());
        if (tokens.size() > 0) {
            singleApi = tokens.get(0);
            // An empty token, or one that "/swagger.json" ends with (for example "swagger.json"),
            // means the request asked for the full document, so no filtering by name happens.
            if (StringFunctions.isEmpty(singleApi) || "/swagger.json".endsWith(singleApi)) {
                singleApi = null;
            }
        }
        Info info = new Info();
        info.setTitle(ApplicationDescription.get().getApplicationName() + " /// Web API");
        info.setVersion(ApplicationDescription.get().getVersion().toString());
        swagger.setInfo(info);
        // The request's server and port are the base for the help link (base + "/help/webapicore")
        // and the single server entry (base + "/api"), so all paths added later are relative to
        // "/api".
        String apiUrl = ProxyHttpServletRequest.getHttpServerPort(req).toString();
        swagger.externalDocs(new ExternalDocumentation().url(apiUrl + "/help/webapicore"));
        Server server = new Server();
        server.setUrl(apiUrl + "/api");
        swagger.addServersItem(server);
        // The schema map must exist before schemas are generated, because addResponses and
        // addRequestBody call components.getSchemas().get(...) directly on it.
        Components components = new Components();
        components.setSchemas(new HashMap<>());
        swagger.setComponents(components);
        addSecuritySchemes2(swagger);

        // This list is narrowed in place by the removeIf calls below, and whatever remains is what
        // gets documented.
        List<WebAPIExtension> extensions = ServerPluginManager.getInstance().get(WebAPIExtension.class);
        if (singleApi != null && !StringFunctions.isEmpty(singleApi)) {
            // An effectively final copy is needed for the lambda; only extensions whose
            // getExtensionName equals the token are kept.
            final String selectedApi = singleApi;
            extensions.removeIf(o -> !o.getExtensionName().equals(selectedApi)); // only the single api
        }
        if (!allowPublicAccess.get()) {
            // remove all APIs that require a permission the current user does not have
            extensions.removeIf(o -> !o.isAllowedWithoutAuthentication() && !SystemPermissionChecker.checkAccess(o.getRequiredPermission(req, tokens)));
            info.setDescription(WebAPICoreServerPlugin.MSG.getMsg("webapi.swagger.public.hint", extensions.size()));
        }

        // Each extension yields a tag built from its display name and description; the tag list is
        // created lazily because getTags can be null.
        extensions.forEach(extension -> {
            Tag tag = new Tag();
            tag.setName(extension.extensionDisplayName());
            tag.setDescription(extension.extensionDescription());
            if (swagger.getTags() == null) {
                swagger.setTags(new ArrayList<>());
            }
            // A top-level tag is added only if none with the same name exists, so two extensions
            // with equal display names share one entry, while their operations still carry that
            // name.
            if (swagger.getTags().stream().noneMatch(t -> tag.getName().equals(t.getName()))) {
                swagger.addTagsItem(tag);
            }
            addExtension(extension, swagger, tag);
        });
        // The model is written with status 200 through OpenApiJsonFilter.
        ResponseWriter.json(resp, swagger, HttpServletResponse.SC_OK, new OpenApiJsonFilter());
    }

    /**
     * Registers the bearer scheme first, and only when the "authentication.token" plugin is
     * loaded; the basic scheme is always registered. Each goes in as a separate security
     * requirement, so under OpenAPI either one satisfies the API. Requires the components set by
     * service.
     */
    private void addSecuritySchemes2(@Nonnull OpenAPI swagger) {
        if (ServerPluginManager.getInstance().isPluginLoaded("authentication.token")) {
            String name = "bearerAuth";
            SecurityScheme securityScheme = new SecurityScheme()
                    .type(SecurityScheme.Type.HTTP).scheme("bearer");
            swagger.addSecurityItem(new SecurityRequirement().addList(name));
            swagger.getComponents().addSecuritySchemes(name, securityScheme);
        }

        String name = "basicAuth";
        SecurityScheme securityScheme = new SecurityScheme()
                .type(SecurityScheme.Type.HTTP).scheme("basic");
        swagger.addSecurityItem(new SecurityRequirement().addList(name));
        swagger.getComponents().addSecuritySchemes(name, securityScheme);
    }

    /**
     * The generic handler is added first, then every other handler; each root starts at "/" plus
     * the extension name with a fresh, empty list of inherited parameters.
     */
    private void addExtension(WebAPIExtension extension, @Nonnull OpenAPI swagger, Tag tag) {
        RequestHandler requestHandler = extension.getGenericRequestHandler();
        if (requestHandler != null) {
            addHandler(requestHandler, "/" + extension.getName(), new ArrayList<>(), swagger, tag);
        }
        extension.getAllHandlers().forEach(handler -> addHandler(handler, "/" + extension.getName(), new ArrayList<>(), swagger, tag));
    }

    /**
     * Recursively documents a handler and its children. The path is the parent path plus "/" plus
     * the handler name, for example "/users" and "list" give "/users/list". An unavailable handler
     * is skipped together with its whole subtree. paths is a one-element array so the lambdas can
     * overwrite it. handlerParameters is a copy, so path parameters added here reach only this
     * handler's children and never its siblings.
     */
    private void addHandler(@Nonnull RequestHandlerBase<?, ?> handler, @Nonnull String tagParent, @Nonnull List<Parameter> parameters, @Nonnull OpenAPI swagger, Tag tag) {
        if (!handler.isAvailable()) {
            return;
        }

        String handlerPath = tagParent + "/" + handler.getName();
        final String[] paths = {handlerPath};
        final List<Parameter> handlerParameters = new ArrayList<>(parameters);

        // annotations of all declared constructors of the handler
        final Annotation[] annotations = Stream.of(handler.getClass().getDeclaredConstructors())
                .map(constructor -> constructor.getAnnotations()).flatMap(Arrays::stream)
                .toArray(Annotation[]::new);
        // By default a @PathInfo on a constructor may replace this handler's own path; its path is
        // passed to firstNonEmpty ahead of the computed one.
        Consumer<PathInfo> pathInfoConsumer = p -> paths[0] = OpenApiBuilder.firstNonEmpty(p.path(), paths[0]);
        if (RequestHandler.WithCurrentPathToken.class.isAssignableFrom(handler.getClass())) {
            // add the current path token as parameter to the parent handler
            handlerPath = paths[0] = tagParent + "/{" + handler.getName() + "}";

            // The matching path parameter is a required string named after the handler; its
            // description comes first from constructor annotations and can then be overridden by a
            // @PathInfo description in the replaced consumer.
            Parameter tokenParam = new Parameter();
            tokenParam.setName(handler.getName());
            tokenParam.in("path");
            tokenParam.required(true);
            tokenParam.setSchema(new StringSchema());
            OpenApiBuilder.withDescription(annotations, tokenParam::setDescription);
            pathInfoConsumer = p -> {
                tokenParam.setDescription(OpenApiBuilder.firstNonEmpty(p.description(), tokenParam.getDescription()));
                paths[0] = OpenApiBuilder.firstNonEmpty(p.path(), paths[0]);
            };
            // Added to the inherited list, so every descendant path item also declares this
            // template parameter.
            handlerParameters.add(tokenParam);
        }
        // Runs before createPathItem so the final path is used; a path override here changes only
        // this handler's own entry, because children are nested under handlerPath.
        OpenApiBuilder.withPathInfo(annotations, pathInfoConsumer);

        createPathItem(handler, swagger, paths[0], handlerParameters, tag);

        // Effectively final copy of handlerPath, which was reassigned above, for use in the lambda
        // that walks the child handlers.
        final String tmpTagParent = handlerPath;
        // Each alternative path with a non-empty path produces another full path item for the same
        // handler. The annotation's extra parameters are added at path level, and its description
        // and summary override those of the POST operation that createPathItem created.
        OpenApiBuilder.withAlternativePathInfo(annotations, alternativePathInfo -> {
            if (StringFunctions.isEmpty(alternativePathInfo.pathInfo().path())) {
                return;
            }
            List<Parameter> newParameters = new ArrayList<>(handlerParameters);
            PathItem pathItemClone = createPathItem(handler, swagger, alternativePathInfo.pathInfo().path(), newParameters, tag);
            for (io.swagger.v3.oas.annotations.Parameter p : alternativePathInfo.parameter()) {
                Parameter convertedParameter = OpenApiBuilder.forComponents(swagger.getComponents()).convertParameter(p);
                pathItemClone.addParametersItem(convertedParameter);
            }
            Operation post = pathItemClone.getPost();
            post.description(OpenApiBuilder.firstNonEmpty(alternativePathInfo.pathInfo().description(), post.getDescription()));
            post.summary(OpenApiBuilder.firstNonEmpty(alternativePathInfo.pathInfo().summary(), post.getSummary()));
        });

        // The generic child and all other children receive the same parent path and the same
        // inherited parameters.
        RequestHandler handlerChild = handler.getGenericRequestHandler();
        if (handlerChild != null) {
            addHandler(handlerChild, handlerPath, handlerParameters, swagger, tag);
        }
        // any sub sub handler
        handler.getAllHandlers().forEach(h -> addHandler(h, tmpTagParent, handlerParameters, swagger, tag));
    }

    /**
     * Two parameters count as the same when both name and location match, keyed like "id:path", so
     * "id" in path and "id" in query can both exist. A null or empty list never contains a match.
     */
    private boolean hasParameter(@Nullable List<Parameter> existingParameters, @Nonnull Parameter parameter) {
        if (existingParameters == null || existingParameters.isEmpty()) {
            return false;
        }
        String key = parameter.getName() + ":" + parameter.getIn();
        return existingParameters.stream().anyMatch(existing ->
                (existing.getName() + ":" + existing.getIn()).equals(key));
    }

    /**
     * Creates the path item's parameter list if needed and skips any parameter whose name and
     * location are already present.
     */
    private void addPathParameter(@Nonnull PathItem pathItem, @Nonnull Parameter parameter) {
        List<Parameter> existingParameters = pathItem.getParameters();
        if (existingParameters == null) {
            existingParameters = new ArrayList<>();
            pathItem.setParameters(existingParameters);
        }
        if (!hasParameter(existingParameters, parameter)) {
            pathItem.addParametersItem(parameter);
        }
    }

    /**
     * The same duplicate-skipping rule as addPathParameter, applied to a single operation's
     * parameter list.
     */
    private void addOperationParameter(@Nonnull Operation operation, @Nonnull Parameter parameter) {
        List<Parameter> existingParameters = operation.getParameters();
        if (existingParameters == null) {
            existingParameters = new ArrayList<>();
            operation.setParameters(existingParameters);
        }
        if (!hasParameter(existingParameters, parameter)) {
            operation.addParametersItem(parameter);
        }
    }

    private @Nullable Description applyAnnotation(@Nonnull PathItem pathItem, @Nonnull Annotation annotation, @Nonnull OpenAPI swagger) {
        if (annotation instanceof io.swagger.v3.oas.annotations.Operation op) {
            // The existing operation for the annotation's method is looked up, which can be null
            // if that method has no operation yet; applyOperation then merges the annotation into
            // it.
            Operation operation = getOperation(pathItem, op.method());
            Operation newOperation = OpenApiBuilder.forComponents(swagger.getComponents()).applyOperation(operation, op);
            if (operation != null && operation.getTags() != null) {
                // also keep the tags that are already defined
                for (String tag : operation.getTags()) {
                    // Tags of the previous operation, such as the extension tag from
                    // createPathItem, are carried over so an annotation declaring its own tags
                    // does not lose the grouping.
                    if (!newOperation.getTags().contains(tag)) {
                        newOperation.addTagsItem(tag);
                    }
                }
            }
            // Stored under the annotation's method; with a method other than POST the earlier POST
            // operation stays, so the path item then has two operations.
            setOperation(pathItem, newOperation, op.method());
        } else if (annotation instanceof Parameters p) {
            for (io.swagger.v3.oas.annotations.Parameter param : p.value()) {
                applyAnnotation(pathItem, param, swagger);
            }
        } else if (annotation instanceof io.swagger.v3.oas.annotations.Parameter p) {
            Parameter parameter = OpenApiBuilder.forComponents(swagger.getComponents()).convertParameter(p);
            if (parameter != null) {
                // Path parameters go on the path item so every method shares them; other locations
                // are added to each existing operation.
                if (ParameterIn.PATH.equals(p.in())) {
                    addPathParameter(pathItem, parameter);
                } else {
                    forEachOperation(pathItem, operation -> addOperationParameter(operation, parameter));
                }
            }
        } else if (annotation instanceof Tags tags) {
            for (io.swagger.v3.oas.annotations.tags.Tag tag : tags.value()) {
                applyAnnotation(pathItem, tag, swagger);
            }
        } else if (annotation instanceof io.swagger.v3.oas.annotations.tags.Tag tag) {
            // A tag with an empty name is ignored entirely.
            if (!StringFunctions.isEmpty(tag.name())) {
                forEachOperation(pathItem, operation -> {
                    if (operation.getTags() == null) {
                        operation.setTags(new ArrayList<>());
                    }
                    if (!operation.getTags().contains(tag.name())) {
                        operation.addTagsItem(tag.name());
                    }
                });
                // is the tag also defined at top level so that it can be used for grouping?
                Tag t = new Tag().name(tag.name()).description(OpenApiBuilder.emptyToNull(tag.description()));
                if (swagger.getTags() == null) {
                    swagger.setTags(new ArrayList<>());
                }
                if (swagger.getTags().stream().noneMatch(tmpTag -> tag.name().equals(tmpTag.getName()))) {
                    swagger.addTagsItem(t);
                }
            }
        } else if (annotation instanceof ApiResponses rs) {
            // Responses are keyed by status code, so an annotated "200" replaces the generated
            // "200" from addResponses.
            forEachOperation(pathItem, operation -> OpenApiBuilder.forComponents(swagger.getComponents()).convertResponses(rs.value()).forEach((s, apiResponse) -> getOrCreateResponses(operation).addApiResponse(s, apiResponse)));
        } else if (annotation instanceof io.swagger.v3.oas.annotations.responses.ApiResponse r) {
            forEachOperation(pathItem, operation ->
                    OpenApiBuilder.forComponents(swagger.getComponents()).convertResponses(new io.swagger.v3.oas.annotations.responses.ApiResponse[]{r}).forEach((ts, apiResponse) -> getOrCreateResponses(operation).addApiResponse(ts, apiResponse)));
        } else if (annotation instanceof Description description) {
            // Returned so applyAnnotations can enforce that a handler declares at most one
            // description.
            return description;
        }
        return null;
    }

    /**
     * Visits the GET, POST, PUT, DELETE, OPTIONS, HEAD and PATCH operations, skipping the null
     * ones.
     */
    private void forEachOperation(@Nonnull PathItem pathItem, Consumer<Operation> cosumer) {
        Stream.of(pathItem.getGet(), pathItem.getPost(), pathItem.getPut(),
                        pathItem.getDelete(), pathItem.getOptions(), pathItem.getHead(), pathItem.getPatch())
                .filter(Objects::nonNull)
                .forEach(cosumer::accept);
    }

    private @Nullable Description applyAnnotations(@Nonnull PathItem pathItem, @Nonnull RequestHandlerBase<?, ?> handler, @Nonnull OpenAPI swagger) {
        Description description = null;
        Annotation[] classAnnotations = handler.getClass().getAnnotations();
        for (Annotation annotation : classAnnotations) {
            Description tmp = applyAnnotation(pathItem, annotation, swagger);
            if (tmp != null) {
                if (description != null) {
                    throw new IllegalArgumentException("A description was already set for extension " + handler.getName());
                }
                description = tmp;
            }
        }
        Method[] methods = handler.getClass().getMethods();
        for (Method method : methods) {
            Annotation[] methodAnnotations = method.getAnnotations();
            for (Annotation annotation : methodAnnotations) {
                Description tmp = applyAnnotation(pathItem, annotation, swagger);
                if (tmp != null) {
                    if (description != null) {
                        throw new IllegalArgumentException("A description was already set for extension " + handler.getName());
                    }
                    description = tmp;
                }
            }
        }
        return description;
    }

    /**
     * Order matters here: inherited parameters go in first, then the POST operation with the
     * extension tag, then the generated body and responses. Annotations are applied last so they
     * can add to or replace those defaults. The help link is set only when SessionStore holds a
     * request.
     */
    private PathItem createPathItem(@Nonnull RequestHandlerBase<?, ?> handler, @Nonnull OpenAPI swagger, @Nonnull String path, @Nonnull List<Parameter> parameters, @Nonnull Tag tag) {
        PathItem pathItem = new PathItem();
        parameters.forEach(parameter -> addPathParameter(pathItem, parameter));

        Operation operation = new Operation();
        operation.addTagsItem(tag.getName());
        @Nullable HttpServletRequest req = SessionStore.getHttpServletRequest();
        if (req != null) {
            String apiUrl = ProxyHttpServletRequest.getHttpServerPort(req).toString();
            operation.externalDocs(new ExternalDocumentation().url(apiUrl + "/help/" + handler.getHelpPageKey()));
        }
        setOperation(pathItem, operation, "POST");

        addRequestBody(operation, handler, swagger.getComponents());
        addResponses(operation, handler, swagger.getComponents());
        Description description = applyAnnotations(pathItem, handler, swagger);
        if (description != null) {
            // Description values are passed to firstNonEmpty ahead of what annotations already set
            // on this operation.
            operation.summary(OpenApiBuilder.firstNonEmpty(description.summary(), operation.getSummary()));
            operation.setDescription(OpenApiBuilder.firstNonEmpty(description.description(), operation.getDescription()));
        }

        // Paths are stored in a map, so a second handler with the same path replaces the earlier
        // entry.
        swagger.path(path, pathItem);
        return pathItem;
    }

    /**
     * Without an output type, a "200" response with an empty description is still added. Otherwise
     * the generated schema is served as JSON, and the description is taken from the component
     * schema registered under the sanitized type name if that is non-empty, else from the returned
     * schema, else "".
     */
    private void addResponses(@Nonnull Operation operation, @Nonnull RequestHandlerBase<?, ?> handler, @Nonnull Components components) {
        io.swagger.v3.oas.models.responses.ApiResponses apiResponses = getOrCreateResponses(operation);
        ApiResponse apiResponse = new ApiResponse();
        Type type = handler.getOutputType();
        if (type == null) {
            apiResponse.setDescription("");
            apiResponses.addApiResponse("200", apiResponse);
            return;
        }
        Content content = new Content();
        MediaType mediaType = new MediaType();
        Schema<?> schema = SchemaGenerator.create(components).toSchema(type);
        mediaType.setSchema(schema);
        content.addMediaType("application/json; charset=utf-8", mediaType);
        apiResponse.setContent(content);

        Schema<?> classSchema = components.getSchemas().get(SchemaGenerator.sanitizeName(type.getTypeName()));
        apiResponse.setDescription(classSchema != null && !StringFunctions.isEmpty(classSchema.getDescription()) ? classSchema.getDescription() :
                (schema != null && !StringFunctions.isEmpty(schema.getDescription()) ? schema.getDescription() : ""));
        apiResponses.addApiResponse("200", apiResponse);
    }

    /**
     * Creates and attaches the responses map on first use so callers can always add to it.
     */
    private io.swagger.v3.oas.models.responses.@Nonnull ApiResponses getOrCreateResponses(Operation operation) {
        io.swagger.v3.oas.models.responses.ApiResponses apiResponses = operation.getResponses();
        if (apiResponses == null) {
            apiResponses = new io.swagger.v3.oas.models.responses.ApiResponses();
            operation.setResponses(apiResponses);
        }
        return apiResponses;
    }

    /**
     * Reuses any existing body and content. getOrDefault does not insert the new MediaType, so it
     * is put back explicitly further down. An existing schema for the JSON media type is left
     * unchanged.
     */
    private void addRequestBody(@Nonnull Operation operation, @Nonnull RequestHandlerBase<?, ?> handler, @Nonnull Components components) {
        Type type = handler.getInputType();
        if (type == null) {
            return; // Handler does not expect any input attributes
        }
        RequestBody body = operation.getRequestBody() != null ? operation.getRequestBody() : new RequestBody();
        Content content = body.getContent() != null ? body.getContent() : new Content();
        MediaType mediaType = content.getOrDefault("application/json; charset=utf-8", new MediaType());
        if (mediaType.getSchema() != null) {
            return; // if there is already a schema for that body then don't touch it
        }
        Schema<?> schema = SchemaGenerator.create(components).toSchema(type);
        mediaType.setSchema(schema);
        Schema<?> classSchema = components.getSchemas().get(SchemaGenerator.sanitizeName(type.getTypeName()));
        if (classSchema != null) {
            // emptyToNull keeps an empty schema description from being written as the body's
            // description.
            body.setDescription(OpenApiBuilder.emptyToNull(classSchema.getDescription()));
        }
        content.addMediaType("application/json; charset=utf-8", mediaType);
        body.setContent(content);
        operation.setRequestBody(body);
    }

    /**
     * Method names are matched case-insensitively, so "get" maps to GET; an empty or unknown name
     * such as "" or "TRACE" lands on POST.
     */
    private void setOperation(@Nonnull PathItem pathItem, @Nonnull Operation operation, @Nonnull String httpMethod) {
        switch (httpMethod.toUpperCase()) {
            case "GET" -> pathItem.get(operation);
            case "PUT" -> pathItem.put(operation);
            case "DELETE" -> pathItem.delete(operation);
            case "HEAD" -> pathItem.head(operation);
            case "OPTIONS" -> pathItem.options(operation);
            case "PATCH" -> pathItem.patch(operation);
            case "POST" -> pathItem.post(operation);
            default -> pathItem.post(operation);
        }
    }

    /**
     * Uses the same mapping as setOperation, so applyAnnotation reads the same slot it later
     * writes.
     */
    private @Nullable Operation getOperation(PathItem pathItem, String httpMethod) {
        return switch (httpMethod.toUpperCase()) {
            case "GET" -> pathItem.getGet();
            case "PUT" -> pathItem.getPut();
            case "DELETE" -> pathItem.getDelete();
            case "HEAD" -> pathItem.getHead();
            case "OPTIONS" -> pathItem.getOptions();
            case "PATCH" -> pathItem.getPatch();
            case "POST" -> pathItem.getPost();
            default -> pathItem.getPost();
        };
    }

}
