/*
 * Loads a JSON metadata resource stored on the class path under the endpoint class's name, checks
 * it against reflection of that class, and then answers description, member and parameter-name
 * lookups from it. `load` finds exactly one resource, parses it, checks the class name and the
 * `@ApiEndpoint` path, and parses the members into a map keyed by erased signature keys. It then
 * compares those keys, their generic keys and their annotation summaries with the ones rebuilt by
 * reflection. A mismatch throws, except when `ProcessStarter.DEBUG` is set; then the members are
 * rebuilt from reflection instead. The lookup methods compute keys with the same
 * `memberKey`/`methodKey` used during matching, so key formatting must stay identical on both
 * sides.
 */
package com.inet.plugin.webapi.server.annotation;

import com.inet.lib.json.Json;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;
import com.inet.process.ProcessStarter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static, build-time metadata for one annotated endpoint.
 */
final class EndpointMetadata {

  /**
   * Endpoint text read from the JSON "description" property.
   */
  private final @Nonnull String description;

  /**
   * Keyed by erased member key ("F:..." or "M:..."), in JSON order, or in reflection order after a
   * debug fallback.
   */
  private final @Nonnull Map<String, MemberMetadata> members;

  private EndpointMetadata(@Nonnull String description, @Nonnull Map<String, MemberMetadata> members) {
    this.description = description;
    // Wrapped read-only so the lookups cannot alter the members after loading.
    this.members = Collections.unmodifiableMap(members);
  }

  /**
   * Loads the generated metadata of one endpoint.
   *
   * @param endpointClass the annotated endpoint class
   * @return the parsed endpoint metadata
   */
  static @Nonnull EndpointMetadata load(@Nonnull Class<?> endpointClass) {
    // The resource name is derived from the binary class name, so nested classes keep their '$'
    // here.
    String entry = "META-INF/inet-webapi/" + endpointClass.getName() + ".json";
    List<URL> metadataFiles = listResources(endpointClass.getClassLoader(), entry);
    // Null means neither a single resource nor a single one under the class's own code source was
    // found; the message reports how many were found.
    URL metadataFile = findUniqueResource(entry, metadataFiles, codeSourceLocation(endpointClass));
    if (metadataFile == null) {
      throw metadataError(endpointClass,
          "Expected exactly one build-time metadata resource but found " + metadataFiles.size() + ": " + metadataFiles
              + ".");
    }
    Object parsed;
    try (InputStream input = metadataFile.openStream()) {
      // Parsed as a plain Object so the root, members and parameters can be type-checked one by
      // one by asObject and asString.
      parsed = new Json().fromJson(input, Object.class);
    } catch (IOException | RuntimeException ex) {
      throw metadataError(endpointClass, "Could not read build-time metadata.", ex);
    }

    Map<?, ?> metadata = asObject(endpointClass, parsed, "root");
    if (!endpointClass.getName().equals(asString(endpointClass, metadata.get("className"), "className"))) {
      throw metadataError(endpointClass, "Build-time metadata belongs to another class.");
    }
    // getDeclaredAnnotation ignores an `@ApiEndpoint` inherited from a superclass, so only the
    // class's own annotation satisfies this check.
    ApiEndpoint annotation = endpointClass.getDeclaredAnnotation(ApiEndpoint.class);
    if (annotation == null || !annotation.path().equals(asString(endpointClass, metadata.get("path"), "path"))) {
      throw metadataError(endpointClass, "The @ApiEndpoint path differs from the build-time metadata.");
    }
    Map<String, MemberMetadata> members = parseMembers(endpointClass, metadata.get("members"));
    // Checks that key sets, generic keys and annotation summaries agree; descriptions, returns and
    // parameters are not compared.
    if (!matchesReflected(members, reflectedMembers(endpointClass))) {
      if (!ProcessStarter.DEBUG) {
        throw metadataError(endpointClass, "Annotated members differ from the build-time metadata.");
      }
      WebAPICoreServerPlugin.LOGGER.warn("Using reflected annotation WebAPI metadata in debug mode for "
          + endpointClass.getName() + '.');
      // Keeps JSON descriptions and returns for members whose erased key still matches; members
      // that are new in reflection get empty strings.
      members = reflectMembers(endpointClass, members);
    }
    // The description is read last, so a missing or non-string description only fails after all
    // member checks have passed.
    return new EndpointMetadata( //
        asString(endpointClass, metadata.get("description"), "description"), //
        members);
  }

  /**
   * Returns true only when both maps have identical key sets and every key has equal genericKey
   * and annotations strings.
   */
  private static boolean matchesReflected(@Nonnull Map<String, MemberMetadata> members,
                                          @Nonnull Map<String, ReflectedMember> reflected) {
    // Comparing key sets first guarantees that members.get below never returns null inside the
    // loop.
    if (!members.keySet().equals(reflected.keySet())) {
      return false;
    }
    for (Map.Entry<String, ReflectedMember> entry : reflected.entrySet()) {
      MemberMetadata member = members.get(entry.getKey());
      ReflectedMember reflectedMember = entry.getValue();
      if (!member.genericKey().equals(reflectedMember.genericKey())
          || !member.annotations().equals(reflectedMember.annotations())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Rebuilds member metadata from the annotated declared fields and then the annotated declared
   * methods, taking text from the given JSON members where keys match. Duplicate keys simply
   * overwrite each other here; when reached from load, reflectedMembers has already thrown on such
   * duplicates.
   */
  static @Nonnull Map<String, MemberMetadata> reflectMembers(@Nonnull Class<?> endpointClass,
                                                             @Nonnull Map<String, MemberMetadata> members) {
    Map<String, MemberMetadata> result = new LinkedHashMap<>();
    for (Field field : endpointClass.getDeclaredFields()) {
      if (isEndpointMember(field)) {
        String key = memberKey(field);
        MemberMetadata member = members.get(key);
        result.put(key, new MemberMetadata(key, genericFieldKey(field),
            member == null ? "" : member.description(),
            member == null ? "" : member.returns(),
            annotationSummary(field), List.of()));
      }
    }
    for (Method method : endpointClass.getDeclaredMethods()) {
      if (isEndpointMember(method)) {
        String key = methodKey(method);
        MemberMetadata member = members.get(key);
        // JSON parameters are reused only when their count equals the method's; otherwise names
        // come from reflection and have empty descriptions.
        List<ParameterMetadata> parameters = member != null && member.parameters().size() == method.getParameterCount()
            ? member.parameters()
            : reflectedParameters(method);
        result.put(key, new MemberMetadata(key, genericMethodKey(method),
            member == null ? "" : member.description(),
            member == null ? "" : member.returns(),
            annotationSummary(method), parameters));
      }
    }
    return result;
  }

  /**
   * Parameter.getName returns real names only when the class was compiled with parameter names
   * kept; otherwise it returns synthesized names such as arg0 and arg1.
   */
  private static @Nonnull List<ParameterMetadata> reflectedParameters(@Nonnull Method method) {
    List<ParameterMetadata> result = new ArrayList<>();
    for (java.lang.reflect.Parameter parameter : method.getParameters()) {
      result.add(new ParameterMetadata(parameter.getName(), ""));
    }
    return List.copyOf(result);
  }

  /**
   * One candidate is returned directly, even if it lies outside the code source. Otherwise each
   * candidate's root must equal the class's code source. For entry
   * "META-INF/inet-webapi/a.B.json", the URL "jar:file:/x/l.jar!/META-INF/inet-webapi/a.B.json"
   * has the root "file:/x/l.jar", which matches the code source "file:/x/l.jar". Zero candidates,
   * zero or several matches, or an unknown location all give null.
   */
  static @Nullable URL findUniqueResource(@Nonnull String entry, @Nonnull List<URL> metadataFiles,
                                          @Nullable URL codeSourceLocation) {
    if (metadataFiles.size() == 1) {
      return metadataFiles.get(0);
    }
    String expected = normalizedLocation(codeSourceLocation);
    if (expected == null) {
      return null;
    }
    List<URL> matches = new ArrayList<>();
    for (URL metadataFile : metadataFiles) {
      if (expected.equals(resourceRoot(metadataFile, entry))) {
        matches.add(metadataFile);
      }
    }
    return matches.size() == 1 ? matches.get(0) : null;
  }

  /**
   * Returns null when no code source is recorded or when a security manager denies
   * getProtectionDomain.
   */
  private static @Nullable URL codeSourceLocation(@Nonnull Class<?> endpointClass) {
    try {
      CodeSource codeSource = endpointClass.getProtectionDomain().getCodeSource();
      return codeSource == null ? null : codeSource.getLocation();
    } catch (SecurityException ex) {
      return null;
    }
  }

  /**
   * Strips the entry suffix; a "jar:...!/" wrapper is reduced to the jar URL, and a directory root
   * loses its trailing slash, e.g. "file:/x/classes/" becomes "file:/x/classes".
   */
  private static @Nullable String resourceRoot(@Nonnull URL resource, @Nonnull String entry) {
    String value = resource.toExternalForm();
    if (!value.endsWith(entry)) {
      return null;
    }
    String root = value.substring(0, value.length() - entry.length());
    if (root.startsWith("jar:") && root.endsWith("!/")) {
      return root.substring("jar:".length(), root.length() - "!/".length());
    }
    return stripTrailingSlash(root);
  }

  /**
   * Trailing slash removed so that a directory code source compares equal to resourceRoot's
   * output.
   */
  private static @Nullable String normalizedLocation(@Nullable URL location) {
    return location == null ? null : stripTrailingSlash(location.toExternalForm());
  }

  private static @Nonnull String stripTrailingSlash(@Nonnull String value) {
    return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
  }

  /**
   * A null loader is the bootstrap loader; system resources are searched then. Enumeration errors
   * are wrapped without the class-name prefix that metadataError adds.
   */
  private static @Nonnull List<URL> listResources(@Nullable ClassLoader loader, @Nonnull String entry) {
    try {
      return Collections
          .list(loader == null ? ClassLoader.getSystemResources(entry) : loader.getResources(entry));
    } catch (IOException ex) {
      throw new IllegalArgumentException("Could not enumerate WebAPI endpoint metadata.", ex);
    }
  }

  /**
   * Every member must be an object with string key, genericKey, description, returns and
   * annotations properties and a parameters array; a repeated key is rejected instead of
   * overwriting the earlier one.
   */
  private static @Nonnull Map<String, MemberMetadata> parseMembers(@Nonnull Class<?> endpointClass,
                                                                   @Nullable Object members) {
    if (!(members instanceof List<?> memberList)) {
      throw metadataError(endpointClass, "Metadata property 'members' is not an array.");
    }
    Map<String, MemberMetadata> result = new LinkedHashMap<>();
    for (Object entry : memberList) {
      Map<?, ?> member = asObject(endpointClass, entry, "member");
      String key = asString(endpointClass, member.get("key"), "member.key");
      List<ParameterMetadata> parameters = parseParameters(endpointClass, member.get("parameters"));
      MemberMetadata metadata =
          new MemberMetadata(key, asString(endpointClass, member.get("genericKey"), "member.genericKey"),
              asString(endpointClass, member.get("description"), "member.description"),
              asString(endpointClass, member.get("returns"), "member.returns"),
              asString(endpointClass, member.get("annotations"), "member.annotations"), parameters);
      if (result.putIfAbsent(key, metadata) != null) {
        throw metadataError(endpointClass, "Duplicate member metadata key: " + key);
      }
    }
    return result;
  }

  private static @Nonnull List<ParameterMetadata> parseParameters(@Nonnull Class<?> endpointClass,
                                                                  @Nullable Object parameters) {
    if (!(parameters instanceof List<?> parameterList)) {
      throw metadataError(endpointClass, "Metadata property 'parameters' is not an array.");
    }
    List<ParameterMetadata> result = new ArrayList<>();
    for (Object entry : parameterList) {
      Map<?, ?> parameter = asObject(endpointClass, entry, "parameter");
      result.add(new ParameterMetadata(asString(endpointClass, parameter.get("name"), "parameter.name"),
          asString(endpointClass, parameter.get("description"), "parameter.description")));
    }
    // Returns an unmodifiable copy so parameter lists in MemberMetadata cannot change later.
    return List.copyOf(result);
  }

  /**
   * Builds the reflected counterpart of parseMembers: fields first, then methods, each annotated
   * with at least one endpoint annotation.
   */
  private static @Nonnull Map<String, ReflectedMember> reflectedMembers(@Nonnull Class<?> endpointClass) {
    LinkedHashMap<String, ReflectedMember> result = new LinkedHashMap<>();
    for (Field field : endpointClass.getDeclaredFields()) {
      if (isEndpointMember(field)) {
        putReflected(endpointClass, result, memberKey(field), genericFieldKey(field),
            annotationSummary(field));
      }
    }
    for (Method method : endpointClass.getDeclaredMethods()) {
      if (isEndpointMember(method)) {
        putReflected(endpointClass, result, methodKey(method), genericMethodKey(method),
            annotationSummary(method));
      }
    }
    return result;
  }

  private static void putReflected(@Nonnull Class<?> endpointClass, @Nonnull Map<String, ReflectedMember> members,
                                   @Nonnull String key, @Nonnull String genericKey,
                                   @Nonnull String annotations) {
    // Field and method keys carry different prefixes, so only two fields or two methods with
    // identical erased keys can collide here.
    if (members.putIfAbsent(key, new ReflectedMember(genericKey, annotations)) != null) {
      throw metadataError(endpointClass, "Ambiguous annotated member key: " + key);
    }
  }

  /**
   * Field and Method annotations are not inherited, so only annotations written on this
   * declaration count.
   */
  private static boolean isEndpointMember(@Nonnull AnnotatedElement element) {
    return element.isAnnotationPresent(Get.class) || element.isAnnotationPresent(Set.class)
        || element.isAnnotationPresent(Create.class) || element.isAnnotationPresent(Resolve.class)
        || element.isAnnotationPresent(Commit.class) || element.isAnnotationPresent(Delete.class)
        || element.isAnnotationPresent(Action.class);
  }

  /**
   * Erased key, e.g. a field `List<String> items` gives "F:items:java.util.List".
   */
  private static @Nonnull String memberKey(@Nonnull Field field) {
    return "F:" + field.getName() + ':' + cleanType(field.getType().getTypeName());
  }

  private static @Nonnull String methodKey(@Nonnull Method method) {
    // E.g. `String find(int id, Map<String,Integer> m)` gives
    // "M:find(int,java.util.Map):java.lang.String"; the return type is part of the key.
    return "M:" + method.getName() + '(' + joinTypes(method.getParameterTypes()) + "):"
        + cleanType(method.getReturnType().getTypeName());
  }

  /**
   * Same shape as memberKey but with generics, e.g. "F:items:java.util.List<java.lang.String>".
   */
  private static @Nonnull String genericFieldKey(@Nonnull Field field) {
    return "F:" + field.getName() + ':' + cleanType(field.getGenericType().getTypeName());
  }

  private static @Nonnull String genericMethodKey(@Nonnull Method method) {
    return "M:" + method.getName() + '(' + joinTypes(method.getGenericParameterTypes()) + "):"
        + cleanType(method.getGenericReturnType().getTypeName());
  }

  /**
   * Cleans each type name and joins them with commas and no spaces, so an empty parameter list
   * gives "".
   */
  private static @Nonnull String joinTypes(Type @Nonnull [] types) {
    List<String> result = new ArrayList<>(types.length);
    for (Type type : types) {
      result.add(cleanType(type.getTypeName()));
    }
    return String.join(",", result);
  }

  private static @Nonnull String cleanType(@Nonnull String value) {
    // Drops any "@name" annotation text, turns nested-class '$' into '.', and removes spaces, so
    // "java.util.Map<java.lang.String, a.Outer$Inner>" becomes
    // "java.util.Map<java.lang.String,a.Outer.Inner>".
    return value.replaceAll("@[A-Za-z0-9_.$]+\\s*", "").replace('$', '.').replace(" ", "");
  }

  /**
   * Builds a fixed-order, ';'-joined text of the endpoint annotations and their attribute values,
   * e.g. "Set(path=x);Delete". It is compared as a whole string with the JSON's annotations, so
   * the order and formatting must match exactly.
   */
  private static @Nonnull String annotationSummary(@Nonnull AnnotatedElement element) {
    List<String> result = new ArrayList<>();
    Get get = element.getAnnotation(Get.class);
    if (get != null) {
      result.add("Get(path=" + get.path() + ",format=" + get.format() + ",produces=" + get.produces() + ')');
    }
    Set set = element.getAnnotation(Set.class);
    if (set != null) {
      result.add("Set(path=" + set.path() + ')');
    }
    if (element.isAnnotationPresent(Create.class)) {
      result.add("Create");
    }
    if (element.isAnnotationPresent(Resolve.class)) {
      result.add("Resolve");
    }
    if (element.isAnnotationPresent(Commit.class)) {
      result.add("Commit");
    }
    if (element.isAnnotationPresent(Delete.class)) {
      result.add("Delete");
    }
    Action action = element.getAnnotation(Action.class);
    if (action != null) {
      result.add("Action(path=" + action.path() + ",method=" + action.method() + ",format=" + action.format()
          + ",produces=" + action.produces() + ')');
    }
    return String.join(";", result);
  }

  private static @Nonnull Map<?, ?> asObject(@Nonnull Class<?> endpointClass, @Nullable Object value,
                                             @Nonnull String name) {
    // A missing property arrives as null and fails this check too, so every object property is
    // required.
    if (value instanceof Map<?, ?> map) {
      return map;
    }
    throw metadataError(endpointClass, "Metadata property '" + name + "' is not an object.");
  }

  private static @Nonnull String asString(@Nonnull Class<?> endpointClass, @Nullable Object value,
                                          @Nonnull String name) {
    // As with asObject, a missing or null property is rejected, so even empty text must be present
    // as "".
    if (value instanceof String text) {
      return text;
    }
    throw metadataError(endpointClass, "Metadata property '" + name + "' is not a string.");
  }

  /**
   * Returns rather than throws the exception, so callers write "throw metadataError(...)" and the
   * compiler sees the path end.
   */
  private static @Nonnull IllegalArgumentException metadataError(@Nonnull Class<?> endpointClass,
                                                                 @Nonnull String message) {
    return new IllegalArgumentException(endpointClass.getName() + ": " + message);
  }

  private static @Nonnull IllegalArgumentException metadataError(@Nonnull Class<?> endpointClass,
                                                                 @Nonnull String message,
                                                                 @Nonnull Throwable cause) {
    return new IllegalArgumentException(endpointClass.getName() + ": " + message, cause);
  }

  @Nonnull
  String description() {
    return description;
  }

  @Nonnull
  MemberMetadata memberForField(@Nonnull Field field) {
    return members.get(memberKey(field));
  }

  @Nonnull
  MemberMetadata memberForMethod(@Nonnull Method method) {
    return members.get(methodKey(method));
  }

  @Nonnull
  String parameterName(@Nonnull Method method, int index) {
    // A method absent from the metadata yields null here, which the check below turns into an
    // exception.
    MemberMetadata member = memberForMethod(method);
    if (member == null || index < 0 || index >= member.parameters().size()) {
      throw new IllegalArgumentException(
          "Missing build-time parameter metadata for " + method + " at index " + index + '.');
    }
    // The name comes from the JSON, or from reflection after a debug fallback with a different
    // parameter count.
    return member.parameters().get(index).name();
  }

  /**
   * Holds the two values that matchesReflected compares; the erased key is the map key rather than
   * a component.
   */
  private record ReflectedMember(@Nonnull String genericKey, @Nonnull String annotations) {
    // Typed view over the reflected endpoint members.
  }

  /**
   * One member's data: the erased lookup key, the generic key, the annotation summary compared at
   * load, and free text that is empty for members rebuilt without JSON data.
   */
  record MemberMetadata(
      @Nonnull String key,
      @Nonnull String genericKey,
      @Nonnull String description,
      @Nonnull String returns,
      @Nonnull String annotations,
      @Nonnull List<ParameterMetadata> parameters) {
    // Typed view over one generated endpoint member.
  }

  /**
   * Parameter name used by parameterName, plus its JSON description, which is empty when read from
   * reflection.
   */
  record ParameterMetadata(@Nonnull String name, @Nonnull String description) {
    // Typed view over one generated endpoint parameter.
  }

}
