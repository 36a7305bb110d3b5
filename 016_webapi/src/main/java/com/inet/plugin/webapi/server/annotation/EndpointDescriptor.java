/*
 * Builds a checked reflective model of one registered endpoint class and turns it into its list of
 * routes. The constructor runs a fixed sequence. It scans annotated methods and fields into roles,
 * extends the base path with the resolver's variables, checks role combinations and parameter
 * binding, and finally builds the route descriptors. Each later step reads fields the earlier ones
 * set. Any rule violation surfaces as an IllegalArgumentException whose message is prefixed with
 * the endpoint class name. The package-private accessors expose the finished model, and the
 * parameter-name helpers delegate to the loaded EndpointMetadata.
 */
package com.inet.plugin.webapi.server.annotation;

import com.inet.annotations.JsonData;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;
import com.inet.plugin.webapi.api.ApiHttpMethod;
import com.inet.plugin.webapi.api.ApiPreviewMode;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;

import java.beans.Introspector;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Validated reflective description of one endpoint class.
 */
final class EndpointDescriptor {

  private final @Nonnull ApiEndpointRegistration registration;
  private final @Nonnull Class<?> endpointClass;
  /**
   * Public parameter names for the endpoint class. Method parameters are matched against route
   * variable names through these names, not through reflection names.
   */
  private final @Nonnull EndpointMetadata parameterNames;
  private final @Nonnull ApiRouteTemplate endpointTemplate;
  /**
   * The base template plus one variable per unbound resolver parameter. It equals endpointTemplate
   * when there is no resolver.
   */
  private final @Nonnull ApiRouteTemplate instanceTemplate;
  private final @Nullable Method resolver;
  private final @Nullable Method creator;
  private final @Nullable Method commit;
  private final @Nullable Method delete;
  /**
   * One entry per canonical property path, in the order the scan first met each path.
   */
  private final @Nonnull List<PropertyRoute> properties;
  private final @Nonnull List<Method> collectionGetters;
  private final @Nonnull List<Method> actions;
  /**
   * Wrapped unmodifiable after buildOperations, so callers cannot add or remove routes.
   */
  private final @Nonnull List<RouteDescriptor> operations;

  EndpointDescriptor(@Nonnull ApiEndpointRegistration registration,
                     @Nonnull Set<Class<?>> registeredParentTypes) {
    this.registration = registration;
    this.endpointClass = registration.getEndpointClass();
    // Loaded before any validation, because bindPathVariables and unboundParameters look up names
    // through it.
    this.parameterNames = EndpointMetadata.load(endpointClass);

    ApiEndpoint endpoint = endpointClass.getDeclaredAnnotation(ApiEndpoint.class);
    if (endpoint == null) {
      throw error("The endpoint class is missing @ApiEndpoint.");
    }
    // The annotation is read with getDeclaredAnnotation, so an @ApiEndpoint inherited from a
    // superclass does not count.
    this.endpointTemplate = ApiPathNormalizer.endpoint(endpoint.path());

    ScanResult scan = scanMembers();
    this.resolver = scan.getResolver();
    this.creator = scan.getCreator();
    this.commit = scan.getCommit();
    this.delete = scan.getDelete();
    this.properties = List.copyOf(scan.getProperties().values());
    this.collectionGetters = List.copyOf(scan.getCollectionGetters());
    this.actions = List.copyOf(scan.getActions());
    // Must run after resolver is assigned, since bindPathVariables reads this.resolver and returns
    // endpointTemplate unchanged when it is null.
    this.instanceTemplate = bindPathVariables(registeredParentTypes);
    validateRoles();
    // Runs after instanceTemplate exists, because setter, resolver and instance action parameters
    // are checked against it.
    validateBindings(registeredParentTypes);
    // Last step, since buildOperations reads every role field and both templates.
    this.operations = Collections.unmodifiableList(buildOperations());
  }

  private @Nonnull ScanResult scanMembers() {
    Method resolver = null;
    Method creator = null;
    Method commit = null;
    Method delete = null;
    Map<String, PropertyRoute> properties = new LinkedHashMap<>();
    List<Method> collectionGetters = new ArrayList<>();
    List<Method> actions = new ArrayList<>();

    for (Method method : endpointClass.getDeclaredMethods()) {
      final int roleCount = countApiRoles(method);
      if (roleCount == 0) {
        continue;
      }
      // Rejects methods that combine roles, such as @Get plus @Action, as well as non-public,
      // synthetic and bridge methods. This keeps the chain of checks below unambiguous.
      if (roleCount != 1 || !Modifier.isPublic(method.getModifiers())
          || method.isSynthetic() || method.isBridge()) {
        throw error("Every annotated method must be public, non-synthetic, and have exactly "
            + "one API role: " + method);
      }

      Get get = method.getDeclaredAnnotation(Get.class);
      if (get != null) {
        validateGetMethod(method, get);
        // A static @Get serves the whole collection at the endpoint path. An instance @Get becomes
        // the getter of a property.
        if (Modifier.isStatic(method.getModifiers())) {
          collectionGetters.add(method);
        } else {
          // For example, getName() with an empty path maps to the property "name". A @Set
          // setName(...) with an empty path yields the same canonical path and therefore joins the
          // same PropertyRoute.
          propertyFor(properties, propertyName(method), get.path())
              .setGetterMethod(method);
        }
        continue;
      }

      com.inet.plugin.webapi.api.annotation.Set setter =
          method.getDeclaredAnnotation(com.inet.plugin.webapi.api.annotation.Set.class);
      if (setter != null) {
        validateSetMethod(method);
        propertyFor(properties, propertyName(method), setter.path()).setSetterMethod(method);
        continue;
      }

      if (method.isAnnotationPresent(Resolve.class)) {
        validateResolveMethod(method);
        // A second @Resolve method throws here, and the same rule applies to @Create, @Commit and
        // @Delete.
        resolver = requireSingleRole(resolver, method, "resolver");
        continue;
      }
      if (method.isAnnotationPresent(Create.class)) {
        validateCreateMethod(method);
        creator = requireSingleRole(creator, method, "creator");
        continue;
      }
      if (method.isAnnotationPresent(Commit.class)) {
        validateCommitOrDelete(method, "commit");
        commit = requireSingleRole(commit, method, "commit");
        continue;
      }
      if (method.isAnnotationPresent(Delete.class)) {
        validateCommitOrDelete(method, "delete");
        delete = requireSingleRole(delete, method, "delete");
        continue;
      }
      // Only @Action methods get here. Their parameter rules are checked later in
      // validateBindings, once the templates exist.
      validateActionMethod(method);
      actions.add(method);
    }

    for (Field field : endpointClass.getDeclaredFields()) {
      Get get = field.getDeclaredAnnotation(Get.class);
      com.inet.plugin.webapi.api.annotation.Set set =
          field.getDeclaredAnnotation(com.inet.plugin.webapi.api.annotation.Set.class);
      if (get == null && set == null) {
        continue;
      }
      if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
        throw error("An annotated field must be an instance field: " + field);
      }

      // The @Get path wins when it is non-empty, otherwise the @Set path is used, otherwise an
      // empty string. For example, @Get with an empty path and @Set("label") gives "label".
      String explicitPath = get != null && !get.path().isEmpty()
          ? get.path()
          : set == null ? "" : set.path();
      // A conflict exists only when both paths are non-empty and differ. An empty path on one side
      // simply adopts the other.
      if (get != null && set != null && !get.path().isEmpty()
          && !set.path().isEmpty() && !get.path().equals(set.path())) {
        throw error("A field must use the same @Get and @Set path: " + field);
      }

      // A field can merge with a getter or setter method that resolves to the same canonical path.
      PropertyRoute property = propertyFor(properties, field.getName(), explicitPath);
      // Fields are read and written without arguments, so a path variable in the route would have
      // nothing to bind to.
      if (property.hasPathVariable()) {
        throw error("A field property path must not contain placeholders: " + field);
      }
      // The field is made accessible once during the scan, so later reflective reads and writes do
      // not need to do it.
      if (!field.trySetAccessible()) {
        throw error("The annotated field is not reflectively accessible: " + field);
      }
      if (get != null) {
        property.setGetterField(field);
      }
      if (set != null) {
        // A final field cannot be written reflectively the usual way, so it may be @Get but not
        // @Set.
        if (Modifier.isFinal(field.getModifiers())) {
          throw error("A writable annotated field must not be final: " + field);
        }
        property.setSetterField(field);
      }
    }

    // The mutable map and lists are handed over, and the constructor then copies them into
    // immutable lists.
    return new ScanResult(resolver, creator, commit, delete, properties,
        collectionGetters, actions);
  }

  /**
   * Counts the seven role annotations separately so that scanMembers can reject a method carrying
   * more than one.
   */
  private static int countApiRoles(@Nonnull Method method) {
    int roles = 0;
    if (method.isAnnotationPresent(Get.class)) {
      roles++;
    }
    if (method.isAnnotationPresent(com.inet.plugin.webapi.api.annotation.Set.class)) {
      roles++;
    }
    if (method.isAnnotationPresent(Resolve.class)) {
      roles++;
    }
    if (method.isAnnotationPresent(Create.class)) {
      roles++;
    }
    if (method.isAnnotationPresent(Commit.class)) {
      roles++;
    }
    if (method.isAnnotationPresent(Delete.class)) {
      roles++;
    }
    if (method.isAnnotationPresent(Action.class)) {
      roles++;
    }
    return roles;
  }

  /**
   * Returns the candidate as the new holder for the role, or throws when the role is already
   * taken, naming both methods.
   */
  private @Nonnull Method requireSingleRole(@Nullable Method existing,
                                           @Nonnull Method candidate,
                                           @Nonnull String role) {
    if (existing != null) {
      throw error("The endpoint declares more than one " + role + ": " + existing
          + " and " + candidate);
    }
    return candidate;
  }

  /**
   * A static getter must keep an empty path, because buildOperations registers the collection GET
   * on the bare endpoint template.
   */
  private void validateGetMethod(@Nonnull Method method, @Nonnull Get get) {
    if (method.getReturnType() == void.class) {
      throw error("A @Get method must return a value: " + method);
    }
    rejectPreviewMode(method, "@Get");
    if (Modifier.isStatic(method.getModifiers()) && !get.path().isEmpty()) {
      throw error("A static @Get method must use the endpoint base path: " + method);
    }
  }

  private void validateSetMethod(@Nonnull Method method) {
    if (Modifier.isStatic(method.getModifiers()) || method.getReturnType() != void.class) {
      throw error("A @Set method must be an instance method returning void: " + method);
    }
    rejectPreviewMode(method, "@Set");
  }

  /**
   * isAssignableFrom also accepts a return type that is a subclass of the endpoint class.
   */
  private void validateResolveMethod(@Nonnull Method method) {
    if (!Modifier.isStatic(method.getModifiers())
        || !endpointClass.isAssignableFrom(method.getReturnType())) {
      throw error("A @Resolve method must be static and return its endpoint type: " + method);
    }
    rejectPreviewMode(method, "@Resolve");
  }

  private void validateCreateMethod(@Nonnull Method method) {
    if (!Modifier.isStatic(method.getModifiers())
        || !endpointClass.isAssignableFrom(method.getReturnType())) {
      throw error("A @Create method must be static and return its endpoint type: " + method);
    }
    rejectPreviewMode(method, "@Create");
  }

  /**
   * Only the count of ApiPreviewMode parameters is checked here. All other parameters are checked
   * against the route in validateBindings.
   */
  private void validateActionMethod(@Nonnull Method method) {
    long previewModeParameters = Arrays.stream(method.getParameterTypes())
        .filter(t -> t == ApiPreviewMode.class)
        .count();
    if (previewModeParameters > 1) {
      throw error("An @Action method can accept at most one ApiPreviewMode parameter: " + method);
    }
  }

  private void validateCommitOrDelete(@Nonnull Method method, @Nonnull String role) {
    // Accepted shapes are no parameters, or exactly one parameter of type ApiPreviewMode. Two
    // parameters, or one of any other type, fail.
    boolean previewMode = method.getParameterCount() == 0
        || (method.getParameterCount() == 1
        && method.getParameterTypes()[0] == ApiPreviewMode.class);
    if (Modifier.isStatic(method.getModifiers()) || method.getReturnType() != void.class
        || !previewMode) {
      throw error("The " + role
          + " method must be an instance method returning void with no parameter "
          + "or one ApiPreviewMode parameter: " + method);
    }
  }

  private static boolean acceptsPreviewMode(@Nonnull Method method) {
    return Arrays.stream(method.getParameterTypes()).anyMatch(t -> t == ApiPreviewMode.class);
  }

  private void rejectPreviewMode(@Nonnull Method method, @Nonnull String annotation) {
    if (acceptsPreviewMode(method)) {
      throw error("The " + annotation + " method must not accept ApiPreviewMode: " + method);
    }
  }

  private @Nonnull PropertyRoute propertyFor(@Nonnull Map<String, PropertyRoute> properties,
                                         @Nonnull String name,
                                         @Nonnull String explicitPath) {
    // An empty explicit path falls back to the property name. The path is normalized in the same
    // way as action paths.
    ApiRouteTemplate template = ApiPathNormalizer.operation(
        explicitPath.isEmpty() ? name : explicitPath);
    // Properties are keyed by their canonical path, not by their simple name.
    return properties.computeIfAbsent(
        template.canonical(), key -> new PropertyRoute(name, template));
  }

  /**
   * For example, getName gives "name" and setURL gives "URL", because decapitalize leaves names
   * whose first two letters are uppercase unchanged. isActive gives "active" only for a boolean or
   * Boolean return type, while an int-returning isActive keeps its full name. A method named
   * exactly "get" keeps "get".
   */
  private static @Nonnull String propertyName(@Nonnull Method method) {
    String name = method.getName();
    if (name.startsWith("get") && name.length() > 3) {
      return Introspector.decapitalize(name.substring(3));
    }
    if (name.startsWith("set") && name.length() > 3) {
      return Introspector.decapitalize(name.substring(3));
    }
    if (name.startsWith("is") && name.length() > 2
        && (method.getReturnType() == boolean.class
        || method.getReturnType() == Boolean.class)) {
      return Introspector.decapitalize(name.substring(2));
    }
    return name;
  }

  /**
   * Walks the resolver parameters in declaration order. Each one that is neither a registered
   * parent type nor already a variable name gets appended as a new variable. For example,
   * resolve(String id) on a template without variables appends the variable "id". If a name
   * repeats, the variable is appended only once.
   */
  private @Nonnull ApiRouteTemplate bindPathVariables(@Nonnull Set<Class<?>> registeredParentTypes) {
    if (resolver == null) {
      return endpointTemplate;
    }
    ApiRouteTemplate result = endpointTemplate;
    Set<String> existingNames = endpointTemplate.segments().stream()
        .filter(ApiRouteTemplate.ApiRouteSegment::isVariable)
        .map(ApiRouteTemplate.ApiRouteSegment::getVariableName)
        .collect(Collectors.toSet());
    Parameter[] parameters = resolver.getParameters();
    for (int parameterIndex = 0; parameterIndex < parameters.length; parameterIndex++) {
      Parameter parameter = parameters[parameterIndex];
      String publicName = parameterNames.parameterName(resolver, parameterIndex);
      if (!registeredParentTypes.contains(parameter.getType())
          && !existingNames.contains(publicName)) {
        result = result.appendVariable(publicName);
        existingNames.add(publicName);
      }
    }
    return result;
  }

  private void validateRoles() {
    boolean entityRequired = properties.stream()
        .anyMatch(p -> p.hasGetter() || p.hasSetter())
        || delete != null
        || actions.stream().anyMatch(method -> !Modifier.isStatic(method.getModifiers()));
    if (entityRequired && resolver == null) {
      throw error("An endpoint with instance operations requires exactly one @Resolve method.");
    }
    if ((creator != null || properties.stream().anyMatch(PropertyRoute::hasSetter))
        && commit == null) {
      throw error("An endpoint with @Create or @Set requires exactly one @Commit method.");
    }
    if (commit != null && creator == null
        && properties.stream().noneMatch(PropertyRoute::hasSetter)) {
      throw error("An endpoint must not declare @Commit without @Create or @Set.");
    }
  }

  /**
   * The creator is checked against the endpoint template, since it runs before any instance
   * exists. The resolver is checked against the instance template built from its own parameters.
   * Each setter must leave exactly one parameter unbound, and that parameter becomes the request
   * body. For example, setName(String value) under property "name" leaves only "value" and passes.
   */
  private void validateBindings(@Nonnull Set<Class<?>> registeredParentTypes) {
    if (creator != null) {
      requireBound(creator, endpointTemplate, registeredParentTypes, "@Create");
    }
    if (resolver != null) {
      requireBound(resolver, instanceTemplate, registeredParentTypes, "@Resolve");
    }
    for (PropertyRoute property : properties) {
      if (property.getSetterMethod() != null) {
        ApiRouteTemplate template = instanceTemplate.append(property.getTemplate());
        int bodyCandidates = countUnbound(
            property.getSetterMethod(), template, registeredParentTypes);
        if (bodyCandidates != 1) {
          throw error("A @Set method must have exactly one body parameter after parent "
              + "and path binding: " + property.getSetterMethod());
        }
      }
    }
    // Action paths are computed the same way here as in buildOperations, so validation sees the
    // same route that will be registered.
    for (Method action : actions) {
      Action annotation = Objects.requireNonNull(action.getDeclaredAnnotation(Action.class));
      String pathName = annotation.path().isEmpty() ? action.getName() : annotation.path();
      ApiRouteTemplate baseTemplate = Modifier.isStatic(action.getModifiers())
          ? endpointTemplate
          : instanceTemplate;
      ApiRouteTemplate template = baseTemplate.append(ApiPathNormalizer.operation(pathName));
      List<Parameter> actionParameters = unboundParameters(action, template,
          registeredParentTypes);
      // GET and DELETE requests are treated as having no body, so every unbound parameter must be
      // a supported scalar type, and uploaded files are refused.
      if (annotation.method() == ApiHttpMethod.GET || annotation.method() == ApiHttpMethod.DELETE) {
        if (actionParameters.stream().anyMatch(UploadedFileParameters::isUploadedFileParameter)) {
          throw error("GET and DELETE @Action methods must not accept uploaded files: " + action);
        }
        if (actionParameters.stream().anyMatch(parameter ->
            !ApiParameterTypes.isSupportedScalarType(parameter.getType()))) {
          throw error("GET and DELETE @Action request parameters must use supported "
              + "scalar types: " + action);
        }
      } else {
        // For POST, PUT and PATCH, at most one List of uploaded files is allowed. No uploaded-file
        // parameter may use the reserved name "json". At most one remaining parameter may act as
        // the JSON body, and its type must carry @JsonData.
        long multipartFiles = actionParameters.stream()
            .filter(UploadedFileParameters::isUploadedFileList)
            .count();
        if (multipartFiles > 1) {
          throw error("An @Action method can accept at most one List<ApiUploadedFile> parameter: "
              + action);
        }
        boolean jsonFieldUsesFileName = actionParameters.stream()
            .filter(UploadedFileParameters::isUploadedFileParameter)
            .anyMatch(parameter -> "json".equals(parameterNameOf(action, parameter)));
        if (jsonFieldUsesFileName) {
          throw error("An uploaded-file parameter must not use the reserved name 'json': "
              + action);
        }
        List<Parameter> jsonBodies = actionParameters.stream()
            .filter(parameter -> !UploadedFileParameters.isUploadedFileParameter(parameter))
            .toList();
        if (jsonBodies.size() > 1) {
          throw error("A POST, PUT, or PATCH @Action can have at most one request body "
              + "parameter: " + action);
        }
        if (jsonBodies.size() == 1 && !jsonBodies.get(0).getType()
            .isAnnotationPresent(JsonData.class)) {
          throw error("A POST, PUT, or PATCH @Action request body parameter must use an "
              + "@JsonData type: " + action);
        }
      }
    }
  }

  /**
   * Throws when any parameter is left unbound, because the creator and resolver receive no request
   * body.
   */
  private void requireBound(@Nonnull Method method,
                          @Nonnull ApiRouteTemplate template,
                          @Nonnull Set<Class<?>> registeredParentTypes,
                          @Nonnull String role) {
    if (countUnbound(method, template, registeredParentTypes) != 0) {
      throw error(role + " parameters must be registered parents or existing "
          + "path variables: " + method);
    }
  }

  private int countUnbound(@Nonnull Method method,
                           @Nonnull ApiRouteTemplate template,
                           @Nonnull Set<Class<?>> registeredParentTypes) {
    return unboundParameters(method, template, registeredParentTypes).size();
  }

  /**
   * Parameters that are neither the preview mode, a registered parent nor a path variable.
   */
  private @Nonnull List<Parameter> unboundParameters(@Nonnull Method method,
                                                     @Nonnull ApiRouteTemplate template,
                                                     @Nonnull Set<Class<?>> registeredParentTypes) {
    // The variable names come from the full route template, so a setter or action can bind both
    // resolver variables and its own path placeholders.
    Set<String> pathVariables = template.segments().stream()
        .filter(ApiRouteTemplate.ApiRouteSegment::isVariable)
        .map(ApiRouteTemplate.ApiRouteSegment::getVariableName)
        .collect(Collectors.toSet());
    List<Parameter> result = new ArrayList<>();
    Parameter[] parameters = method.getParameters();
    for (int index = 0; index < parameters.length; index++) {
      Parameter parameter = parameters[index];
      // Parameters are matched by their public name from EndpointMetadata, not by the reflective
      // Parameter name.
      if (parameter.getType() != ApiPreviewMode.class
          && !registeredParentTypes.contains(parameter.getType())
          && !pathVariables.contains(parameterNames.parameterName(method, index))) {
        result.add(parameter);
      }
    }
    return List.copyOf(result);
  }

  /**
   * Routes are added in a fixed order: collection GETs, create, model GET, model PUT and PATCH,
   * delete, then a GET and PUT for each property, and finally actions. Model routes carry no
   * target method.
   */
  private @Nonnull List<RouteDescriptor> buildOperations() {
    List<RouteDescriptor> result = new ArrayList<>();
    for (Method getter : collectionGetters) {
      Get get = Objects.requireNonNull(getter.getDeclaredAnnotation(Get.class));
      result.add(newOperation(RouteKind.COLLECTION_GET, "GET", endpointTemplate,
          get.format(), get.produces(), getter, null));
    }
    if (creator != null) {
      result.add(newOperation(RouteKind.CREATE, "POST", endpointTemplate, "",
          "application/json", creator, null));
    }
    // The model GET appears only when at least one readable property has no path variable, since
    // only those can be read without extra arguments.
    if (resolver != null && properties.stream()
        .anyMatch(p -> p.hasGetter() && !p.hasPathVariable())) {
      result.add(newOperation(RouteKind.MODEL_GET, "GET", instanceTemplate, "",
          "application/json", null, null));
    }
    if (resolver != null
        && properties.stream().anyMatch(PropertyRoute::hasSetter)) {
      result.add(newOperation(RouteKind.MODEL_UPDATE, "PUT", instanceTemplate, "",
          "application/json", null, null));
      result.add(newOperation(RouteKind.MODEL_UPDATE, "PATCH", instanceTemplate, "",
          "application/json", null, null));
    }
    if (delete != null) {
      result.add(newOperation(RouteKind.DELETE, "DELETE", instanceTemplate, "",
          "application/json", delete, null));
    }
    for (PropertyRoute property : properties) {
      ApiRouteTemplate template = instanceTemplate.append(property.getTemplate());
      if (property.hasGetter()) {
        // A field-backed getter has no getter method, so its @Get annotation is read from the
        // field. The route's target method is then null, and the route relies on the
        // PropertyRoute.
        Get get = property.getGetterMethod() == null
            ? property.getGetterField().getDeclaredAnnotation(Get.class)
            : property.getGetterMethod().getDeclaredAnnotation(Get.class);
        result.add(newOperation(RouteKind.PROPERTY_GET, "GET", template, get.format(),
            get.produces(), property.getGetterMethod(), property));
      }
      if (property.hasSetter()) {
        result.add(newOperation(RouteKind.PROPERTY_SET, "PUT", template, "",
            "application/json", property.getSetterMethod(), property));
      }
    }
    for (Method action : actions) {
      Action annotation = Objects.requireNonNull(action.getDeclaredAnnotation(Action.class));
      String pathName = annotation.path().isEmpty() ? action.getName() : annotation.path();
      ApiRouteTemplate actionBase = Modifier.isStatic(action.getModifiers())
          ? endpointTemplate
          : instanceTemplate;
      // The HTTP verb comes from the enum constant name of the @Action method attribute.
      result.add(newOperation(RouteKind.ACTION, annotation.method().name(),
          actionBase.append(ApiPathNormalizer.operation(pathName)), annotation.format(),
          annotation.produces(), action, null));
    }
    return result;
  }

  private @Nonnull RouteDescriptor newOperation(@Nonnull RouteKind kind,
                                     @Nonnull String method,
                                     @Nonnull ApiRouteTemplate template,
                                     @Nonnull String format,
                                     @Nonnull String contentType,
                                     @Nullable Method targetMethod,
                                     @Nullable PropertyRoute property) {
    return new RouteDescriptor(this, kind, method, template, format, contentType,
        targetMethod, property);
  }

  /**
   * Only builds the exception. Every caller throws the returned value itself.
   */
  private @Nonnull IllegalArgumentException error(@Nonnull String message) {
    return new IllegalArgumentException(endpointClass.getName() + ": " + message);
  }

  @Nonnull ApiEndpointRegistration getRegistration() {
    return registration;
  }

  @Nonnull Class<?> getEndpointClass() {
    return endpointClass;
  }

  /**
   * The recorded parameter names of the endpoint class.
   *
   * @return the parameter names; never null
   */
  @Nonnull EndpointMetadata getParameterNames() {
    return parameterNames;
  }

  @Nonnull String parameterName(@Nonnull Method method, int parameterIndex) {
    return parameterNames.parameterName(method, parameterIndex);
  }

  /**
   * Finds the parameter's index by equality with the method's own Parameter objects, then resolves
   * its public name. The method throws if the parameter belongs to a different method.
   */
  @Nonnull String parameterNameOf(@Nonnull Method method, @Nonnull Parameter parameter) {
    Parameter[] parameters = method.getParameters();
    for (int index = 0; index < parameters.length; index++) {
      if (parameters[index].equals(parameter)) {
        return parameterName(method, index);
      }
    }
    throw error("The parameter does not belong to the supplied method: " + method);
  }

  @Nonnull ApiRouteTemplate getEndpointTemplate() {
    return endpointTemplate;
  }

  @Nonnull ApiRouteTemplate getInstanceTemplate() {
    return instanceTemplate;
  }

  @Nullable Method getResolver() {
    return resolver;
  }

  @Nullable Method getCommit() {
    return commit;
  }

  @Nonnull List<PropertyRoute> getProperties() {
    return properties;
  }

  @Nonnull List<RouteDescriptor> getOperations() {
    return operations;
  }

  /**
   * Carries the scan results to the constructor, so the final fields can be assigned there in one
   * place. The extra getter-style accessors simply return the record components.
   */
  private record ScanResult(@Nullable Method resolver, @Nullable Method creator,
                            @Nullable Method commit, @Nullable Method delete,
                            @Nonnull Map<String, PropertyRoute> properties,
                            @Nonnull Collection<Method> collectionGetters,
                            @Nonnull Collection<Method> actions) {

    public @Nullable Method getResolver() {
      return resolver;
    }

    public @Nullable Method getCreator() {
      return creator;
    }

    public @Nullable Method getCommit() {
      return commit;
    }

    public @Nullable Method getDelete() {
      return delete;
    }

    public @Nonnull Map<String, PropertyRoute> getProperties() {
      return properties;
    }

    public @Nonnull Collection<Method> getCollectionGetters() {
      return collectionGetters;
    }

    public @Nonnull Collection<Method> getActions() {
      return actions;
    }
  }
}
