package com.inet.plugin.ai.api;

import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides JSON schema definitions for registered AI tools in the provider-neutral canonical format
 * used internally. Provider plugins convert these to their specific API format.
 * The definitions are rebuilt on every call.
 *
 */
public class AIToolDefinitions {

    private static List<Map<String, Object>> toolDefinitions;

    /**
     * Returns the tool definitions in the canonical function-calling format.
     * The result is safe for concurrent read access, as it returns a unmodifiable list.
     *
     * @return The tool definitions, never null. Each entry has structure:
     *         {"type":"function","function":{"name":"...","description":"...","strict":false,"parameters":{...}}}
     */
    public static List<Map<String, Object>> getToolDefinitions() {
        List<Map<String, Object>> definitions = new ArrayList<>();
        var tools = DynamicExtensionManager.getInstance().get(AITool.class);
        definitions.addAll(tools.stream().map(tool -> Collections.unmodifiableMap(toFunctionSpec(tool)))
                .collect(Collectors.toList()));
        List<Map<String, Object>> result = Collections.unmodifiableList(definitions);
        toolDefinitions = result;
        return result;
    }

    /**
     * Builds a single tool definition in the canonical function-calling format.
     * <p>
     * Example canonical format:
     * <pre>{@code
     * {
     *   "type": "function",
     *   "function": {
     *     "name": "toolName",
     *     "description": "The Description",
     *     "strict": false,
     *     "parameters": {
     *       "type": "object",
     *       "required": ["param1"],
     *       "properties": {
     *         "param1": { "type": "string", "description": "..." },
     *         "param2": { "type": "object", "properties": {}, "additionalProperties": false },
     *         "param3": { "type": "array", "items": { "type": "string" } }
     *       },
     *       "additionalProperties": false
     *     }
     *   }
     * }
     * }</pre>
     *
     * @param tool The AITool to convert into a definition
     * @return The definition as Map
     */
    public static Map<String, Object> toFunctionSpec(AITool tool) {
        Map<String, Object> function = new HashMap<>();
        function.put("name", AITools.normalizeToolNameForApi(tool.getName()));
        function.put("description", tool.getDescription());
        function.put("strict", Boolean.FALSE);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("type", "object");
        addObjectSchema(parameters, tool.getRequiredParameters(), tool.getOptionalParameters());
        function.put("parameters", parameters);
        Map<String, Object> functionSpec = new HashMap<>();
        functionSpec.put("type", "function");
        functionSpec.put("function", function);
        return functionSpec;
    }

    /**
     * Calls a tool and returns the result as JSON string.
     *
     * @param toolCall      The tool call JSON with "type": "function", "function": {"name": "toolName", "arguments":
     *                      {...}} or {"arguments": "..."}
     * @param tools         The list of tools available for the call, may be null
     * @param globalsAllowed If true, only tools from the provided list are allowed, otherwise global tools are also
     *                      allowed
     * @param contentSizeLimit the content size limit of the provider, handed to the tool as
     *                      {@link AITool#MAX_CONTENT_SIZE_KEY} if greater than 0
     * @return The tool call result as JSON string
     */
    public static @Nullable String callTool(Map<String, Object> toolCall, @Nullable List<AITool> tools,
            boolean globalsAllowed, long contentSizeLimit) {
        Map<?, ?> function = (Map<?, ?>)toolCall.get("function");
        if (function == null) {
            return "no function name found in tool call!";
        }
        String name = (String)function.get("name");
        List<AITool> allowedTools = tools == null ? new ArrayList<>() : new ArrayList<>(tools);
        if (!globalsAllowed) {
            allowedTools.addAll(DynamicExtensionManager.getInstance().get(AITool.class));
        }
        String arguments = (String)function.get("arguments");
        if (arguments == null) {
            arguments = new Json().toJson(function.get("args"));
        }
        HashMap<String, Object> parameters = new Json().fromJson(arguments, HashMap.class);
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        if (contentSizeLimit > 0) {
            parameters.put(AITool.MAX_CONTENT_SIZE_KEY, Long.valueOf(contentSizeLimit));
        }
        var tool = allowedTools.stream().filter(allowedTool -> AITools.matchesToolNameForApi(allowedTool.getName(), name)).findFirst();
        if (tool.isPresent()) {
            try {
                Object answer = tool.get().call(parameters);
                if (answer == null) {
                    return null;
                }
                return new Json().toJson(answer);
            } catch (AIToolException e) {
                return new Json().toJson(Map.of("type", "error", "tool", name, "message", e.getMessage()));
            }
        }
        return new Json().toJson(Map.of("type", "error", "tool", name, "message",
                "Unknown tool " + name));
    }

    private static Map<String, Object> toParameterSchema(AITool.ParameterDescription parameter) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("description", parameter.description());

        AITool.ParameterType type = parameter.type();
        String typeName;
        if (type.isArray()) {
            typeName = "array";
            Map<String, Object> items = new HashMap<>();
            items.put("type", type.getTypeName());
            if (type == AITool.ParameterType.objectarray) {
                addNestedObjectSchema(items, parameter);
            }
            result.put("items", items);
        } else if (type == AITool.ParameterType.object) {
            typeName = type.getTypeName();
            addNestedObjectSchema(result, parameter);
        } else {
            typeName = type.getTypeName();
        }
        result.put("type", typeName);

        if (parameter.values() != null) {
            result.put("enum", parameter.values());
        }
        return result;
    }

    private static void addNestedObjectSchema(Map<String, Object> schema, AITool.ParameterDescription parameter) {
        addObjectSchema(schema, parameter.requiredParams(), parameter.optionalParams());
    }

    private static void addObjectSchema(@Nonnull Map<String, Object> schema,
            @Nullable List<AITool.ParameterDescription> requiredParams,
            @Nullable List<AITool.ParameterDescription> optionalParams) {
        Map<String, Object> properties = new LinkedHashMap<>();
        if (requiredParams != null) {
            List<String> required = new ArrayList<>();
            for (AITool.ParameterDescription parameter : requiredParams) {
                properties.put(parameter.name(), toParameterSchema(parameter));
                required.add(parameter.name());
            }
            schema.put("required", required);
        }
        if (optionalParams != null) {
            for (AITool.ParameterDescription parameter : optionalParams) {
                properties.put(parameter.name(), toParameterSchema(parameter));
            }
        }
        schema.put("properties", properties);
        schema.put("additionalProperties", Boolean.FALSE);
    }
}
