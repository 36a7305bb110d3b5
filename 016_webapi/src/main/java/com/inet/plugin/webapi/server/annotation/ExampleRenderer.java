/*
 * Builds readable HTTP request and response examples for an OpenAPI operation, one per distinct
 * pair of format and produced media type among its routes. renderExample assembles each text in a
 * fixed order: a raw request or a curl multipart command, an optional request body, then a
 * response section whose status comes from the first 2xx response key. Bodies come from an
 * explicit media example when one is present. Otherwise exampleValue walks the schema recursively,
 * resolving $ref names against the shared Components, with a depth cap of three and a set of
 * references being expanded that stops cycles.
 */
package com.inet.plugin.webapi.server.annotation;

import com.inet.lib.json.Json;
import com.inet.plugin.webapi.api.IndentingAppendable;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class ExampleRenderer {

    /**
     * One rendered example; format is the route's format value, or blank when the operation had no
     * routes.
     */
    record RenderedExample(@Nonnull String format, @Nonnull String body) {}

    /**
     * Deduplication key, so routes that share both format and produced media type yield only one
     * example.
     */
    private record ExampleKey(@Nonnull String format, @Nonnull String mediaType) {}

    /**
     * Returns one example per distinct key, in route order. With no routes it still returns a
     * single example with a blank format, whose Accept type is the first media type of the success
     * response, or application/json.
     */
    static @Nonnull List<RenderedExample> renderExamples(@Nonnull String httpMethod, @Nonnull String path,
            @Nonnull Operation operation, @Nonnull List<RouteDescriptor> routes,
            @Nonnull Components components) {
        List<ExampleKey> keys = routes.stream()
                .map(route -> new ExampleKey(route.format(), route.produces()))
                .distinct()
                .toList();
        if (keys.isEmpty()) {
            keys = List.of(new ExampleKey("", requestMediaType(operation)));
        }
        List<RenderedExample> examples = new ArrayList<>();
        for (ExampleKey key : keys) {
            examples.add(new RenderedExample(key.format(), renderExample(httpMethod, path, operation, key, components)));
        }
        return examples;
    }

    private static @Nonnull String renderExample(@Nonnull String httpMethod, @Nonnull String path,
            @Nonnull Operation operation, @Nonnull ExampleKey key, @Nonnull Components components) {
        StringBuilder example = new StringBuilder(512);
        // Path parameters become placeholders, and required query parameters plus any format are
        // appended; see requestPath.
        String requestPath = requestPath(path, operation, key);
        // Only the first declared request media type is considered; multipart/form-data switches
        // the request section to a curl command with --form arguments instead of a raw HTTP
        // request line.
        MediaType requestMedia = firstMediaType(operation.getRequestBody() == null ? null : operation.getRequestBody().getContent());
        String requestMediaName = operation.getRequestBody() == null ? null : firstMediaTypeName(operation.getRequestBody().getContent());
        if (requestMedia != null && "multipart/form-data".equalsIgnoreCase(requestMediaName)) {
            appendMultipartRequest(example, httpMethod, requestPath, key.mediaType(), requestMedia, components);
        } else {
            example.append("# Request\n")
                    .append(httpMethod).append(" /api").append(requestPath).append(" HTTP/1.1\n")
                    .append("Accept: ").append(key.mediaType()).append('\n')
                    .append("Authorization: Bearer <access-token>\n");
        }

        // Non-multipart request bodies follow their Content-Type header and a blank line;
        // multipart data was already written as --form lines.
        if (requestMedia != null && !"multipart/form-data".equalsIgnoreCase(requestMediaName)) {
            example.append("Content-Type: ").append(requestMediaName).append("\n\n")
                    .append(renderBody(requestMediaName, requestMedia, components)).append('\n');
        }

        ApiResponse response = getSuccessResponse(operation);
        String status = successStatusCode(operation);
        // Example: responses keyed only by 201 give "HTTP/1.1 201 Created"; with no 2xx key the
        // line is "HTTP/1.1 200 OK".
        example.append("\n# Response\nHTTP/1.1 ").append(status).append(' ').append(statusReason(status)).append('\n');
        // The body is looked up under the Accept media type and falls back to the first response
        // media type, while the header below still names the Accept type.
        MediaType responseMedia = resolveResponseMedia(response, key.mediaType());
        if (responseMedia != null) {
            example.append("Content-Type: ").append(key.mediaType()).append("\n\n")
                    .append(renderBody(key.mediaType(), responseMedia, components));
        }
        // stripTrailing drops the newlines left by the request section when no response body
        // follows.
        return example.toString().stripTrailing();
    }

    private static void appendMultipartRequest(@Nonnull StringBuilder example, @Nonnull String httpMethod,
            @Nonnull String path, @Nonnull String responseMediaType, @Nonnull MediaType requestMedia,
            @Nonnull Components components) {
        example.append("# Request\n")
                .append("curl --request ").append(httpMethod).append(" '/api").append(path).append("' \\\n")
                .append("  --header 'Accept: ").append(responseMediaType).append("' \\\n")
                .append("  --header 'Authorization: Bearer <access-token>'");

        Schema<?> schema = requestMedia.getSchema();
        if (schema != null && schema.getProperties() != null) {
            for (Map.Entry<String, Schema> property : schema.getProperties().entrySet()) {
                Schema<?> propertySchema = property.getValue();
                example.append(" \\\n  --form '").append(property.getKey()).append('=');
                if (isBinaryFile(propertySchema)) {
                    example.append('@').append(property.getKey()).append(".bin'");
                } else if (propertySchema instanceof ArraySchema arraySchema && isBinaryFile(arraySchema.getItems())) {
                    example.append('@').append(property.getKey()).append("-1.bin'");
                } else {
                    // A fresh reference set per property keeps cycle detection independent; a null
                    // value is written as {} so the part still holds JSON.
                    Object value = exampleValue(propertySchema, components, 0, new HashSet<>());
                    example.append(toJsonString(value == null ? Map.of() : value))
                            .append(";type=application/json'");
                }
            }
        }
        example.append('\n');
    }

    private static boolean isBinaryFile(@Nullable Schema<?> schema) {
        return schema != null
                && "string".equals(schema.getType())
                && "binary".equals(schema.getFormat());
    }

    private static @Nonnull String toJsonString(@Nonnull Object value) {
        StringBuilder writer = new StringBuilder();
        new Json().toJson(value, writer);
        return writer.toString();
    }

    /**
     * Example: path /users/{id} with a required plain-string query parameter q and key format csv
     * yields /users/<id>?q=<q>&format=csv. Optional query parameters and parameters in other
     * locations, such as headers, are left out.
     */
    private static @Nonnull String requestPath(@Nonnull String path, @Nonnull Operation operation,
            @Nonnull ExampleKey key) {
        String result = path;
        List<String> query = new ArrayList<>();
        if (operation.getParameters() != null) {
            for (Parameter parameter : operation.getParameters()) {
                if ("path".equals(parameter.getIn())) {
                    result = result.replace("{" + parameter.getName() + "}", "<" + parameter.getName() + ">");
                } else if ("query".equals(parameter.getIn()) && Boolean.TRUE.equals(parameter.getRequired())) {
                    query.add(parameter.getName() + '=' + exampleParameterValue(parameter));
                }
            }
        }
        if (!key.format().isBlank()) {
            query.add("format=" + key.format());
        }
        return query.isEmpty() ? result : result + '?' + String.join("&", query);
    }

    /**
     * Plain strings without an example or format show as <name>. Other schemas use exampleValue
     * without Components, so $ref schemas resolve to null, and null, map or list results also fall
     * back to the placeholder because they cannot form one query value.
     */
    private static @Nonnull String exampleParameterValue(@Nonnull Parameter parameter) {
        Schema<?> schema = parameter.getSchema();
        if (schema != null
                && "string".equals(schema.getType())
                && schema.getExample() == null
                && (schema.getFormat() == null || schema.getFormat().isBlank())) {
            return "<" + parameter.getName() + ">";
        }
        Object value = exampleValue(schema, null, 0, new HashSet<>());
        return value != null && !(value instanceof Map<?, ?>) && !(value instanceof Collection<?>)
                ? String.valueOf(value) : "<" + parameter.getName() + ">";
    }

    /**
     * Resolution order: explicit media example, a fixed calendar skeleton for text/calendar, then
     * a schema-derived value. application/json is pretty-printed with four-space indentation and
     * defaults to {}. Other media types print scalars directly and show <response body> for maps,
     * lists or null.
     */
    private static @Nonnull String renderBody(@Nonnull String mediaType, @Nonnull MediaType media,
            @Nonnull Components components) {
        Object value = getExampleValue(media);
        if (value == null && "text/calendar".equalsIgnoreCase(mediaType)) {
            return "BEGIN:VCALENDAR\n...\nEND:VCALENDAR";
        }
        if (value == null) {
            value = exampleValue(media.getSchema(), components, 0, new HashSet<>());
        }
        if ("application/json".equalsIgnoreCase(mediaType)) {
            return formatJsonExample(value == null ? Map.of() : value);
        }
        return value != null && !(value instanceof Map<?, ?>) && !(value instanceof Collection<?>) ? String.valueOf(value) : "<response body>";
    }

    /**
     * Prefers the single example, otherwise the first entry in the examples map's iteration order;
     * a null entry yields null.
     */
    private static @Nullable Object getExampleValue(@Nonnull MediaType media) {
        if (media.getExample() != null) {
            return media.getExample();
        }
        if (media.getExamples() != null && !media.getExamples().isEmpty()) {
            Example example = media.getExamples().values().iterator().next();
            return example == null ? null : example.getValue();
        }
        return null;
    }

    /**
     * Any IOException from the indenting writer is wrapped in an unchecked IllegalStateException.
     */
    private static @Nonnull String formatJsonExample(@Nullable Object value) {
        StringBuilder out = new StringBuilder();
        IndentingAppendable jsonWriter = new IndentingAppendable(out, 4);
        try {
            new Json().toJson(value, jsonWriter);
            jsonWriter.flush();
        } catch (IOException e) {
            throw new IllegalStateException("Could not format the generated JSON example.", e);
        }
        return out.toString();
    }

    /**
     * Builds an example value for the schema; references are followed at most three levels deep and never in a cycle.
     */
    private static @Nullable Object exampleValue(@Nullable Schema<?> schema, @Nullable Components components,
            int depth, @Nonnull Set<String> refs) {
        if (schema == null) {
            return null;
        }
        // Priority: the schema's own example, its first enum value, a resolved $ref, then array,
        // object and finally a primitive default.
        if (schema.getExample() != null) {
            return schema.getExample();
        }
        if (schema.getEnum() != null && !schema.getEnum().isEmpty()) {
            return schema.getEnum().get(0);
        }
        if (schema.get$ref() != null) {
            // Only the last path segment names the component, so #/components/schemas/User looks
            // up User.
            String ref = schema.get$ref().substring(schema.get$ref().lastIndexOf('/') + 1);
            // refs.add returns false when this name is already being expanded higher in the
            // recursion, which marks a cycle. Following a reference does not raise depth; only
            // arrays and object properties do.
            if (components == null || components.getSchemas() == null || depth >= 3 || !refs.add(ref)) {
                return null;
            }
            Object value = exampleValue(components.getSchemas().get(ref), components, depth, refs);
            // Removing the name afterwards lets sibling properties expand the same component; the
            // set tracks only the current chain.
            refs.remove(ref);
            return value;
        }
        if (schema instanceof ArraySchema || "array".equals(schema.getType())) {
            Schema<?> item = schema instanceof ArraySchema arraySchema
                    ? arraySchema.getItems() : schema.getItems();
            Object value = exampleValue(item, components, depth + 1, refs);
            // Arrays show one sample item, but become empty lists at depth three or more or when
            // the item yields null.
            return depth < 3 && value != null ? List.of(value) : List.of();
        }
        if ((schema.getProperties() != null && !schema.getProperties().isEmpty())
                || "object".equals(schema.getType())) {
            return buildObjectExample(schema, components, depth, refs);
        }
        return primitiveExample(schema);
    }

    /**
     * Required names come first in their declared order, followed by the other property names in
     * map order, and only the first five get values. Example: required [b] with properties a, b,
     * c, d, e, f gives keys b, a, c, d, e. At depth three or more the object is empty. An object
     * without properties whose additionalProperties is a Schema gets one sample entry named
     * property.
     */
    private static @Nonnull Map<String, Object> buildObjectExample(@Nonnull Schema<?> schema,
            @Nullable Components components, int depth, @Nonnull Set<String> refs) {
        Map<String, Schema> properties = schema.getProperties();
        Map<String, Object> result = new LinkedHashMap<>();
        if (depth >= 3) {
            return result;
        }
        List<String> names = new ArrayList<>();
        if (schema.getRequired() != null) {
            names.addAll(schema.getRequired());
        }
        if (properties != null) {
            properties.keySet().stream().filter(name -> !names.contains(name)).forEach(names::add);
            names.stream().limit(5).forEach(name -> result.put(name,
                    exampleValue(properties.get(name), components, depth + 1, refs)));
        }
        if (result.isEmpty() && schema.getAdditionalProperties() instanceof Schema<?> additional) {
            result.put("property", exampleValue(additional, components, depth + 1, refs));
        }
        return result;
    }

    /**
     * A missing type counts as string. Integer and number formats choose an int, long or double
     * zero, and unrecognised types yield the text value.
     */
    private static @Nonnull Object primitiveExample(@Nonnull Schema<?> schema) {
        return switch (schema.getType() == null ? "string" : schema.getType()) {
            case "integer" -> "int64".equals(schema.getFormat()) ? 0L : 0;
            case "number" -> switch (schema.getFormat() == null ? "" : schema.getFormat()) {
                case "int4", "int32" -> 0;
                case "int64" -> 0L;
                default -> 0.0;
            };
            case "boolean" -> Boolean.TRUE;
            case "string" -> switch (schema.getFormat() == null ? "" : schema.getFormat()) {
                case "date-time" -> "2026-01-01T00:00:00Z";
                case "date" -> "2026-01-01";
                case "uuid" -> "00000000-0000-0000-0000-000000000000";
                case "binary", "byte" -> "<binary data>";
                default -> "string";
            };
            default -> "value";
        };
    }

    /**
     * Uses the same first-2xx key as the status line, or returns null when the operation has no
     * responses.
     */
    private static @Nullable ApiResponse getSuccessResponse(@Nonnull Operation operation) {
        String status = successStatusCode(operation);
        return operation.getResponses() == null ? null : operation.getResponses().get(status);
    }

    /**
     * Scans keys in map iteration order and takes the first that starts with 2, such as 200, 201
     * or 2XX; the default is 200.
     */
    private static @Nonnull String successStatusCode(@Nonnull Operation operation) {
        if (operation.getResponses() != null) {
            for (String status : operation.getResponses().keySet()) {
                if (status.startsWith("2")) {
                    return status;
                }
            }
        }
        return "200";
    }

    private static @Nullable MediaType resolveResponseMedia(@Nullable ApiResponse response,
            @Nonnull String mediaType) {
        if (response == null || response.getContent() == null) {
            return null;
        }
        MediaType media = response.getContent().get(mediaType);
        return media == null ? firstMediaType(response.getContent()) : media;
    }

    /**
     * Gives the first media type name of the success response; it serves as the Accept value when
     * there are no routes.
     */
    private static @Nonnull String requestMediaType(@Nonnull Operation operation) {
        ApiResponse response = getSuccessResponse(operation);
        return response == null ? "application/json" : firstMediaTypeName(response.getContent());
    }

    private static @Nonnull String firstMediaTypeName(@Nullable Content content) {
        return content == null || content.isEmpty()
                ? "application/json" : content.keySet().iterator().next();
    }

    private static @Nullable MediaType firstMediaType(@Nullable Content content) {
        return content == null || content.isEmpty() ? null : content.values().iterator().next();
    }

    /**
     * Only 201 and 204 get their own reason phrase; every other code, including 202, is labelled
     * OK.
     */
    private static @Nonnull String statusReason(@Nonnull String status) {
        return switch (status) {
            case "201" -> "Created";
            case "204" -> "No Content";
            default -> "OK";
        };
    }
}
