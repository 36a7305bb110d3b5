/*
 * An annotation processor that checks each class annotated with ApiEndpoint and writes a JSON
 * metadata resource for it. In each round, every annotated type is first validated against the
 * Action parameter rules, and only a type that passes gets a metadata file. That file holds its
 * sorted endpoint members, their Javadoc and a SHA-256 fingerprint of the compatibility-relevant
 * parts. Binary names of the written classes collect in processedClasses across rounds. The final
 * round, when processing is over, turns that set into a single index file, so the index lists only
 * classes whose metadata was written.
 */
package com.inet.plugin.webapi.api.processor;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.plugin.webapi.api.ApiHttpMethod;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.sun.source.doctree.DocCommentTree;
import com.sun.source.util.DocTrees;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.tools.Diagnostic;
import javax.tools.StandardLocation;

/**
 * Generates endpoint metadata from {@link ApiEndpoint} classes.
 *
 */
@InternalApi
public final class ApiEndpointProcessor extends AbstractProcessor {

    /**
     * Matches one brace-delimited path variable without nested braces and captures its name; for
     * "users/{id}/rename" group 1 is "id".
     */
    private static final Pattern PATH_VARIABLE_PATTERN = Pattern.compile("\\{([^{}]+)}");

    /**
     * Metadata root below {@code META-INF}.
     */
    public static final String METADATA_PATH = "META-INF/inet-webapi";

    /**
     * Index of generated endpoint classes.
     */
    public static final String INDEX_FILE = "index.txt";

    /**
     * TreeSet keeps the index sorted and free of duplicates; a class is added only after its
     * metadata file was written.
     */
    private final Set<String> processedClasses = new TreeSet<>();

    /**
     * Lazily created by getDocTrees and reused for every later Javadoc lookup.
     */
    private DocTrees docTrees;

    /**
     * Set once DocTrees.instance has thrown, so later lookups skip straight to the raw doc comment
     * instead of retrying.
     */
    private boolean docTreesUnavailable;

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        // Only ApiEndpoint is claimed; the member annotations are read from the endpoint's
        // enclosed elements instead of being processed on their own.
        return Set.of(ApiEndpoint.class.getName());
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.RELEASE_21;
    }

    /**
     * Returns false in both branches, so the annotations stay unclaimed and other processors can
     * still see them.
     */
    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnvironment) {
        // The last round has no new elements, so by then processedClasses holds every class
        // written in all earlier rounds.
        if (roundEnvironment.processingOver()) {
            writeIndex();
            return false;
        }

        for (Element element : roundEnvironment.getElementsAnnotatedWith(ApiEndpoint.class)) {
            // Any TypeElement passes this check; other elements are reported and skipped without
            // stopping the loop.
            if (!(element instanceof TypeElement type)) {
                getMessager().printMessage(Diagnostic.Kind.ERROR, "@ApiEndpoint can only be used on a class.", element);
                continue;
            }
            // Metadata is written only when validation reported no error for this type.
            if (validateEndpoint(type)) {
                writeMetadata(type);
            }
        }
        return false;
    }

    /**
     * Checks processor rules that can be enforced from the endpoint model.
     */
    private boolean validateEndpoint(@Nonnull TypeElement type) {
        // The flag keeps collecting rather than returning at the first violation, so every broken
        // method and parameter is reported in one build.
        boolean valid = true;
        String endpointPath = type.getAnnotation(ApiEndpoint.class).path();
        for (Element member : type.getEnclosedElements()) {
            Action action = member.getAnnotation(Action.class);
            if (action == null || !(member instanceof ExecutableElement method)) {
                continue;
            }
            // An empty action path falls back to the method name; endpoint "users/{id}" with
            // method rename gives "users/{id}/rename" and the path variable set {id}.
            String actionPath = action.path().isEmpty() ? method.getSimpleName().toString() : action.path();
            Set<String> pathVariables = extractPathVariables(endpointPath + "/" + actionPath);
            // Request parameters are those left after removing path variables, the preview mode
            // and parameters typed as an endpoint class.
            List<? extends VariableElement> requestParameters =
                    method.getParameters().stream().filter(parameter -> isRequestParameter(parameter, pathVariables))
                            .toList();
            // For GET and DELETE, an upload parameter ends the check with a single error for the
            // method; otherwise each non-scalar parameter gets its own error, and the continue
            // below skips the body rules.
            if (action.method() == ApiHttpMethod.GET || action.method() == ApiHttpMethod.DELETE) {
                if (requestParameters.stream().anyMatch(parameter -> isUploadedFiles(parameter.asType()))) {
                    getMessager().printMessage(Diagnostic.Kind.ERROR,
                            "GET and DELETE @Action methods must not accept uploaded files.", method);
                    valid = false;
                    continue;
                }
                for (VariableElement parameter : requestParameters) {
                    if (!isScalarType(parameter.asType())) {
                        getMessager().printMessage(Diagnostic.Kind.ERROR,
                                "GET and DELETE @Action request parameters must use supported scalar types.",
                                parameter);
                        valid = false;
                    }
                }
                continue;
            }
            // Only List<ApiUploadedFile> is counted here; single ApiUploadedFile parameters do not
            // count towards this limit.
            long uploadedFileParameters = requestParameters.stream()
                    .filter(parameter -> isUploadedFileList(parameter.asType())).count();
            if (uploadedFileParameters > 1) {
                getMessager().printMessage(Diagnostic.Kind.ERROR,
                        "An @Action method can accept at most one List<ApiUploadedFile> parameter.", method);
                valid = false;
            }
            for (VariableElement parameter : requestParameters) {
                // The name "json" is rejected for any uploaded-file parameter, whether single or
                // list.
                if (isUploadedFiles(parameter.asType()) && parameter.getSimpleName().contentEquals("json")) {
                    getMessager()
                            .printMessage(Diagnostic.Kind.ERROR,
                                    "An uploaded-file parameter must not use the reserved name 'json'.", parameter);
                    valid = false;
                }
            }
            // Every method other than GET and DELETE reaches this point, and everything that is
            // not an upload counts as the body: zero is allowed, two or more is an error, and
            // exactly one must be an @JsonData type.
            List<? extends VariableElement> bodyParameters =
                    requestParameters.stream().filter(parameter -> !isUploadedFiles(parameter.asType())).toList();
            if (bodyParameters.size() > 1) {
                getMessager().printMessage(Diagnostic.Kind.ERROR, "A POST, PUT, or PATCH @Action can have at most one "
                        + "request body parameter.", method);
                valid = false;
            } else if (bodyParameters.size() == 1 && !isJsonData(bodyParameters.get(0).asType())) {
                getMessager()
                        .printMessage(Diagnostic.Kind.ERROR,
                                "A POST, PUT, or PATCH @Action request body parameter must use an @JsonData type.",
                                bodyParameters.get(0));
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Checks whether a parameter is taken from the request rather than from the path, the preview mode or an
     * endpoint type.
     */
    private boolean isRequestParameter(@Nonnull VariableElement parameter, @Nonnull Set<String> pathVariables) {
        // The preview mode is compared by erased type name, and a path variable is matched by the
        // parameter's simple name, so renaming a parameter changes whether it binds to the path.
        if (erasedTypeName(parameter.asType()).equals("com.inet.plugin.webapi.api.ApiPreviewMode")
                || pathVariables.contains(parameter.getSimpleName().toString())) {
            return false;
        }
        // asElement yields null for primitives and arrays, so those always count as request
        // parameters.
        Element typeElement = processingEnv.getTypeUtils().asElement(parameter.asType());
        return typeElement == null || typeElement.getAnnotation(ApiEndpoint.class) == null;
    }

    /**
     * Extracts registered path variable names.
     */
    private static @Nonnull Set<String> extractPathVariables(@Nonnull String path) {
        Set<String> pathVariables = new LinkedHashSet<>();
        Matcher matcher = PATH_VARIABLE_PATTERN.matcher(path);
        while (matcher.find()) {
            pathVariables.add(matcher.group(1));
        }
        // Returns an immutable copy; repeated variable names collapse to one entry.
        return Set.copyOf(pathVariables);
    }

    /**
     * Checks whether a type represents an {@code @JsonData} type.
     */
    private boolean isJsonData(@Nonnull TypeMirror type) {
        // Primitives have no element, so they are never @JsonData.
        Element typeElement = processingEnv.getTypeUtils().asElement(type);
        return typeElement != null && typeElement.getAnnotation(JsonData.class) != null;
    }

    /**
     * Checks whether a type represents uploaded-file wrapper.
     */
    private boolean isUploadedFile(@Nonnull TypeMirror type) {
        return erasedTypeName(type).equals("com.inet.plugin.webapi.api.ApiUploadedFile");
    }

    /**
     * Checks whether a type represents {@code List<ApiUploadedFile>}.
     */
    private boolean isUploadedFileList(@Nonnull TypeMirror type) {
        // A raw List is a DeclaredType with no type arguments, so it fails the size check below.
        if (!erasedTypeName(type).equals("java.util.List") || !(type instanceof DeclaredType declaredType)) {
            return false;
        }
        List<? extends TypeMirror> arguments = declaredType.getTypeArguments();
        return arguments.size() == 1 && isUploadedFile(arguments.get(0));
    }

    /**
     * Checks whether a type represents one uploaded-file wrapper or a list
     * of uploaded-file wrappers.
     */
    private boolean isUploadedFiles(@Nonnull TypeMirror type) {
        return isUploadedFile(type) || isUploadedFileList(type);
    }

    /**
     * Checks whether a type is a scalar type accepted for GET and DELETE request parameters.
     */
    private boolean isScalarType(@Nonnull TypeMirror type) {
        TypeKind kind = type.getKind();
        // Every primitive except char is accepted, for example int, long, boolean or double.
        if (kind.isPrimitive()) {
            return kind != TypeKind.CHAR;
        }
        Element element = processingEnv.getTypeUtils().asElement(type);
        // Any enum type counts as scalar.
        if (element != null && element.getKind() == ElementKind.ENUM) {
            return true;
        }
        // Boxed types and a few value types are matched by erased name; java.lang.Character is not
        // in the set, matching the primitive char rule above.
        return Set.of("java.lang.String", "java.lang.Boolean", "java.lang.Integer", "java.lang.Long",
                "java.lang.Double",
                "java.lang.Float", "java.lang.Short", "java.lang.Byte", "com.inet.id.GUID", "java.util.UUID",
                "java.time.Instant").contains(erasedTypeName(type));
    }

    /**
     * Writes metadata for one endpoint class.
     */
    private void writeMetadata(@Nonnull TypeElement type) {
        // The binary name keeps '$' for nested classes, for example a.b.Outer$Inner, and that
        // exact text becomes both the file name and the index entry.
        String className = processingEnv.getElementUtils().getBinaryName(type).toString();
        // Sorting by key makes the JSON member order and the fingerprint independent of
        // declaration order in the source.
        List<EndpointMember> members = type.getEnclosedElements().stream()
                .filter(ApiEndpointProcessor::isEndpointMember)
                .map(this::createMember)
                .sorted(Comparator.comparing(EndpointMember::key))
                .toList();
        String fingerprint = computeFingerprint(type.getAnnotation(ApiEndpoint.class).path(), members);
        String resourcePath = METADATA_PATH + '/' + className + ".json";
        try {
            // The nested try closes the writer before the class is recorded, so a failed write or
            // close keeps the class out of the index; any failure becomes a compile error on the
            // type.
            try (Writer writer = processingEnv.getFiler()
                    .createResource(StandardLocation.CLASS_OUTPUT, "", resourcePath, type).openWriter()) {
                writeJson(writer, type, className, fingerprint, members);
            }
            processedClasses.add(className);
        } catch (IOException | RuntimeException e) {
            getMessager().printMessage(Diagnostic.Kind.ERROR, "Could not write WebAPI metadata: " + e.getMessage(),
                    type);
        }
    }

    /**
     * Writes the index after every generated class is known.
     */
    private void writeIndex() {
        // No index resource is created when no endpoint metadata was written.
        if (processedClasses.isEmpty()) {
            return;
        }
        String resourcePath = METADATA_PATH + '/' + INDEX_FILE;
        try (Writer writer = processingEnv.getFiler().createResource(StandardLocation.CLASS_OUTPUT, "", resourcePath)
                .openWriter()) {
            for (String className : processedClasses) {
                writer.write(className);
                writer.write('\n');
            }
        } catch (IOException | RuntimeException e) {
            getMessager().printMessage(Diagnostic.Kind.ERROR,
                    "Could not write WebAPI endpoint index: " + e.getMessage());
        }
    }

    /**
     * Only methods and fields carrying at least one of the seven endpoint annotations become
     * members; constructors and nested types are dropped.
     */
    private static boolean isEndpointMember(@Nonnull Element element) {
        if (element.getKind() != ElementKind.METHOD && element.getKind() != ElementKind.FIELD) {
            return false;
        }
        return element.getAnnotation(Get.class) != null
                || element.getAnnotation(com.inet.plugin.webapi.api.annotation.Set.class) != null
                || element.getAnnotation(Create.class) != null || element.getAnnotation(Resolve.class) != null
                || element.getAnnotation(Commit.class) != null || element.getAnnotation(Delete.class) != null
                || element.getAnnotation(Action.class) != null;
    }

    /**
     * Creates serialized metadata for a public compatibility member.
     */
    private @Nonnull EndpointMember createMember(@Nonnull Element element) {
        String kind = element.getKind() == ElementKind.FIELD ? "FIELD" : "METHOD";
        String key = memberKey(element);
        CommentParts javadoc = getDocumentation(element);
        List<MemberParameter> parameters = new ArrayList<>();
        // Fields keep an empty return type and an empty parameter list.
        String returnType = "";
        if (element instanceof ExecutableElement method) {
            returnType = method.getReturnType().toString();
            for (VariableElement parameter : method.getParameters()) {
                String parameterName = parameter.getSimpleName().toString();
                // Each parameter's description comes from the @param text with the same name, or
                // an empty string when there is none.
                parameters.add(new MemberParameter(parameterName, parameter.asType().toString(),
                        javadoc.getParamDescriptions().getOrDefault(parameterName, "")));
            }
        }
        return new EndpointMember(kind, key, genericMemberKey(element), element.getSimpleName().toString(),
                element.asType().toString(), returnType, javadoc.description(), javadoc.getReturnDescription(),
                describeAnnotations(element), parameters);
    }

    /**
     * Serializes a stable compatibility key using fully
     * qualified erasure.
     */
    private @Nonnull String memberKey(@Nonnull Element element) {
        // Field key example: String name gives "F:name:java.lang.String".
        if (element instanceof VariableElement field) {
            return "F:" + field.getSimpleName() + ':' + erasedTypeName(field.asType());
        }
        // The cast holds because isEndpointMember lets through only fields and methods; method key
        // example: List<Foo> get(int a) gives "M:get(int):java.util.List".
        ExecutableElement method = (ExecutableElement) element;
        String parameters = method.getParameters().stream().map(parameter -> erasedTypeName(parameter.asType()))
                .collect(Collectors.joining(","));
        return "M:" + method.getSimpleName() + '(' + parameters + "):" + erasedTypeName(method.getReturnType());
    }

    private @Nonnull String erasedTypeName(@Nonnull TypeMirror type) {
        // Erasure removes the type arguments, so List<String> and List<Integer> give the same key
        // text.
        return normalizeTypeName(processingEnv.getTypeUtils().erasure(type).toString());
    }

    /**
     * Serializes the generic declaration signature used to detect real Java
     * overloads.
     */
    private static @Nonnull String genericMemberKey(@Nonnull Element element) {
        // Unlike memberKey, this keeps the type arguments, so two members with equal erasure still
        // differ, for example "M:get(int):java.util.List<x.Foo>" against
        // "M:get(int):java.util.List<x.Bar>".
        if (element instanceof VariableElement field) {
            return "F:" + field.getSimpleName() + ':' + normalizeTypeName(field.asType().toString());
        }
        ExecutableElement method = (ExecutableElement) element;
        String parameters = method.getParameters().stream()
                .map(parameter -> normalizeTypeName(parameter.asType().toString()))
                .collect(Collectors.joining(","));
        return "M:" + method.getSimpleName() + '(' + parameters + "):"
                + normalizeTypeName(method.getReturnType().toString());
    }

    /**
     * Removes type annotations and lexical noise which are irrelevant for
     * compatibility analysis while keeping type arguments and names stable.
     */
    private static @Nonnull String normalizeTypeName(@Nonnull String type) {
        // Drops every "@Qualified.Name" token with the whitespace after it, turns '$' into '.',
        // then removes all spaces; "java.util.Map<K, V>" becomes "java.util.Map<K,V>".
        return type.replaceAll("@[A-Za-z0-9_.$]+\\s*", "").replace('$', '.').replace(" ", "");
    }

    /**
     * Serializes the endpoint annotations of a member.
     */
    private static @Nonnull String describeAnnotations(@Nonnull Element element) {
        // Entries are always joined with ';' in the fixed order Get, Set, Create, Resolve, Commit,
        // Delete, Action, whatever order they have in the source.
        List<String> annotations = new ArrayList<>();
        Get get = element.getAnnotation(Get.class);
        if (get != null) {
            annotations.add("Get(path=" + get.path() + ",format=" + get.format() + ",produces=" + get.produces() + ")");
        }
        com.inet.plugin.webapi.api.annotation.Set set =
                element.getAnnotation(com.inet.plugin.webapi.api.annotation.Set.class);
        if (set != null) {
            annotations.add("Set(path=" + set.path() + ")");
        }
        if (element.getAnnotation(Create.class) != null) {
            annotations.add("Create");
        }
        if (element.getAnnotation(Resolve.class) != null) {
            annotations.add("Resolve");
        }
        if (element.getAnnotation(Commit.class) != null) {
            annotations.add("Commit");
        }
        if (element.getAnnotation(Delete.class) != null) {
            annotations.add("Delete");
        }
        Action action = element.getAnnotation(Action.class);
        if (action != null) {
            annotations.add("Action(path=" + action.path() + ",method=" + action.method() + ",format="
                    + action.format() + ",produces=" + action.produces() + ")");
        }
        return String.join(";", annotations);
    }

    /**
     * Computes a fingerprint over compatibility-relevant metadata. Descriptions
     * are excluded so that documentation-only changes keep the fingerprint.
     */
    private static @Nonnull String computeFingerprint(@Nonnull String endpointPath,
            @Nonnull List<EndpointMember> members) {
        // Hashed text is the endpoint path on the first line, then one line per sorted member:
        // key|genericKey|annotations. Names, types and annotation values therefore change the
        // hash, but descriptions do not.
        String content = endpointPath + '\n' + members.stream()
                .map(member -> member.key() + '|' + member.genericKey() + '|' + member.annotations())
                .collect(Collectors.joining("\n"));
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The 32-byte digest becomes a 64-character lowercase hex string.
            return HexFormat.of().formatHex(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE platform must provide SHA-256, so this branch only wraps the checked
            // exception.
            throw new IllegalStateException("SHA-256 is not available.", e);
        }
    }

    private void writeJson(@Nonnull Writer writer, @Nonnull TypeElement type, @Nonnull String className,
            @Nonnull String fingerprint, @Nonnull List<EndpointMember> members) throws IOException {
        ApiEndpoint endpoint = type.getAnnotation(ApiEndpoint.class);
        // LinkedHashMap keeps the JSON keys in insertion order, so the output is identical between
        // builds.
        Map<String, Object> model = new LinkedHashMap<>();
        model.put("className", className);
        model.put("path", endpoint.path());
        model.put("description", getDocumentation(type).description());
        model.put("fingerprint", fingerprint);
        // Members keep the order sorted by key in writeMetadata.
        model.put("members", members.stream().map(ApiEndpointProcessor::memberToMap).toList());
        new Json().toJson(model, writer);
    }

    private static @Nonnull Map<String, Object> memberToMap(@Nonnull EndpointMember member) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("kind", member.kind());
        map.put("key", member.key());
        map.put("genericKey", member.genericKey());
        map.put("name", member.name());
        map.put("type", member.type());
        map.put("returnType", member.returnType());
        map.put("description", member.description());
        map.put("returns", member.returns());
        map.put("annotations", member.annotations());
        map.put("parameters", member.parameters().stream().map(ApiEndpointProcessor::parameterToMap).toList());
        return map;
    }

    private static @Nonnull Map<String, Object> parameterToMap(@Nonnull MemberParameter parameter) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", parameter.name());
        map.put("type", parameter.type());
        map.put("description", parameter.description());
        return map;
    }

    /**
     * Reads the Javadoc of an element, falling back to the raw doc comment
     * when no doc comment tree is available.
     */
    private @Nonnull CommentParts getDocumentation(@Nonnull Element element) {
        // The parsed doc tree comes first; a null tree or a RuntimeException from it falls back to
        // the raw comment text, and a missing comment becomes "" so the result is never null.
        DocTrees trees = getDocTrees();
        if (trees != null) {
            try {
                DocCommentTree docCommentTree = trees.getDocCommentTree(element);
                if (docCommentTree != null) {
                    return JavadocHtmlConverter.fromDocComment(docCommentTree);
                }
            } catch (RuntimeException ignore) {
            }
        }
        String docComment = processingEnv.getElementUtils().getDocComment(element);
        return JavadocHtmlConverter.fromText(docComment == null ? "" : docComment);
    }

    private @Nullable DocTrees getDocTrees() {
        // DocTrees.instance is tried at most once; after it throws, this keeps returning null.
        if (docTrees == null && !docTreesUnavailable) {
            try {
                docTrees = DocTrees.instance(processingEnv);
            } catch (RuntimeException ignore) {
                docTreesUnavailable = true;
            }
        }
        return docTrees;
    }

    private @Nonnull Messager getMessager() {
        return processingEnv.getMessager();
    }

    /**
     * One serialized endpoint member; returnType is "" for fields, and annotations holds the
     * ';'-joined text from describeAnnotations.
     */
    private record EndpointMember(@Nonnull String kind, @Nonnull String key, @Nonnull String genericKey,
            @Nonnull String name, @Nonnull String type, @Nonnull String returnType, @Nonnull String description,
            @Nonnull String returns, @Nonnull String annotations, @Nonnull List<MemberParameter> parameters) {
    }

    private record MemberParameter(@Nonnull String name, @Nonnull String type, @Nonnull String description) {
    }
}
