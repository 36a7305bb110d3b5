package com.inet.plugin.ai.api;

import com.inet.config.ConfigValue;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.tools.McpServersConfigProvider;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.client.transport.StdioClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converting AI Tools to a list of function declarations and managing the MCP clients.
 */
public class McpToolRegistry {

    /**
     * Each server entry is a list of name, command, args as a JSON array, and env as a JSON
     * object, in that order.
     */
    private static final ConfigValue<List<List<String>>> mcpServerConfig = new ConfigValue<>(McpServersConfigProvider.mcpServersKey);
    /**
     * This list also serves as the lock for restartMcpClients.
     */
    private static List<McpSyncClient> syncClients = new ArrayList<>();
    /**
     * Replaced on every collectToolDefinitions call.
     */
    private static List<Map<String, Object>> toolDefinitions;

    /**
     * Collect all tools and make a list of function definitions to be sent to the LLM.
     * @return the list of tools translated to a JSON definition.
     */
    public static synchronized List<Map<String, Object>> collectToolDefinitions()
    {
        toolDefinitions = new ArrayList<>();
        List<AITool> tools = DynamicExtensionManager.getInstance().get(AITool.class);

        // Only the top-level map of each definition is unmodifiable. The nested "function" and
        // "parameters" maps stay mutable.
        toolDefinitions.addAll(tools.stream().map(t -> Collections.unmodifiableMap(toToolDefinition(t)))
                .collect(Collectors.toList()));
        return Collections.unmodifiableList(toolDefinitions);
    }

   /**
    * Converts an AITool instance into a JSON map suitable for a function definition.
    *
    * @param tool the tool to convert
    * @return a Map representing the function definition JSON structure
    */
   public static Map<String, Object> toToolDefinition(AITool tool) {
      // 1. Build the 'parameters' object (the Schema part)
      Map<String, Object> functionDefMap = new HashMap<>();
      functionDefMap.put("name", tool.getName());
      functionDefMap.put("description", tool.getDescription());
      functionDefMap.put("strict", false); // JSON for AI function definition.

      Map<String, Object> parametersSchema = new HashMap<>();
      // The schema object must have type "object" to define a set of named parameters
      parametersSchema.put("type", "object");

      // Example: required [a] and optional [b] give type "object", required ["a"], properties {a,
      // b} and additionalProperties false.
      addParameterSchemas(parametersSchema, tool.getRequiredParameters(), tool.getOptionalParameters());

      functionDefMap.put("parameters", parametersSchema);

      // 2. Build the root Tool map
      Map<String, Object> toolMap = new HashMap<>();
      toolMap.put("type", "function"); // Must be "function" for function calling
      toolMap.put("function", functionDefMap);
      return toolMap;
   }

   /**
    * Creates a Map representing the Schema JSON object for a single parameter description.
    *
    * @param desc The AITool.ParameterDescription.
    * @return The Schema JSON object as a Map.
    */
   private static Map<String, Object> parameterSchema(AITool.ParameterDescription desc) {
      // Use LinkedHashMap to keep properties in the order they are added,
      // mirroring the typical JSON structure.
      Map<String, Object> schemaMap = new LinkedHashMap<>();
      schemaMap.put("description", desc.description());
      String typeString;

      AITool.ParameterType paramType = desc.type();

      if (paramType.isArray()) {
         // For arrays, the type is "array" and the item schema is nested under "items"
         typeString = "array";

         // Schema for the *type* of the object inside the array
         Map<String, Object> itemsSchema = new HashMap<>();
         // For objectarray, the nested object fields are added to this items schema, not to the
         // array schema.
         itemsSchema.put("type", paramType.getTypeName());

         // Special handling for objectarray: if it's an object array, we need to embed the object schema
         if (paramType == AITool.ParameterType.objectarray) {
            addObjectSchema(itemsSchema, desc);
         }

         schemaMap.put("items", itemsSchema);
      } else {
         // For non-array types, use the simple type name
         typeString = paramType.getTypeName();

         // Special handling for a single nested object parameter (if ParameterType.object is used)
         if (paramType == AITool.ParameterType.object) {
            addObjectSchema(schemaMap, desc);
         }
      }

      // "type" is put after "description", "items" or the object fields, so the LinkedHashMap
      // keeps that order in the JSON.
      schemaMap.put("type", typeString);

      // Add enumeration values if available
      if (desc.values() != null) {
         // Only a null values list omits "enum". An empty list is emitted as an empty enum.
         schemaMap.put("enum", desc.values());
      }

      return schemaMap;
   }

   /**
    * Adds required and optional properties to a schema map for a nested object.
    *
    * @param schemaMap The map representing the object's schema.
    * @param desc      The parameter description containing the nested fields.
    */
   private static void addObjectSchema(Map<String, Object> schemaMap, AITool.ParameterDescription desc) {
      addParameterSchemas(schemaMap, desc.requiredParams(), desc.optionalParams());
   }

   /**
    * Adds required and optional properties to a schema map for a nested object.
    *
    * @param parentMap The map representing the the parent object.
    * @param requiredParams the required parameters to be added.
    * @param optionalParams the optional parameters to be added.
    */
   private static void addParameterSchemas(
         @Nonnull Map<String, Object> parentMap,
         @Nullable List<AITool.ParameterDescription> requiredParams,
         @Nullable List<AITool.ParameterDescription> optionalParams)
   {
      Map<String, Object> propertiesMap = new LinkedHashMap<>();
      List<String> requiredNames = new ArrayList<>();

      // 1. Process Required Parameters
      if (requiredParams != null) {
         for (AITool.ParameterDescription reqDesc : requiredParams) {
            // Recursively call parameterSchema for the nested required field
            propertiesMap.put(reqDesc.name(), parameterSchema(reqDesc));
            requiredNames.add(reqDesc.name());
         }
         // Written only when requiredParams is non-null. An empty list still produces an empty
         // "required" array.
         parentMap.put("required", requiredNames);
      }

      // 2. Process Optional Parameters
      if (optionalParams != null) {
         for (AITool.ParameterDescription optDesc : optionalParams) {
            // Recursively call parameterSchema for the nested optional field
            propertiesMap.put(optDesc.name(), parameterSchema(optDesc));
         }
      }

      parentMap.put("properties", propertiesMap);
      // Always written, so the model may send only the listed parameters, even for a parameterless
      // tool.
      parentMap.put("additionalProperties", false);
   }

   /**
    * Check the tool call if it is a function call from the AI and run the tool correspondingly.
    *
    * @param toolCall the part from a AIResponse which is a tool call
    * @param availableTools the tools specific to the request that can be used.
    * @param limitedToProvided if <code>true</code> the availableTools are the only ones to use, otherwise it is any available tool.
    * @return a message to return back in a history to the model as a response to the function call request or <code>null</code> if the tool returned no result.
    */
   @Nullable
   public static String executeToolCall(Map<String, Object> toolCall, @Nullable List<AITool> availableTools, boolean limitedToProvided)
   {
      // A call without "function" gets a plain-text message, not the JSON error object used below.
      Map<String, Object> function = (Map<String, Object>)toolCall.get("function");
      if (function == null)
      {
         return "no function name found in tool call!";
      }
      String functionName = (String)function.get("name");
      List<AITool> tools;
      if (availableTools == null)
      {
         tools = new ArrayList<>();
      }
      else
      {
         // Copied so that adding the registered tools never modifies the caller's list.
         tools = new ArrayList<>(availableTools);
      }
      if (!limitedToProvided)
      {
         // Request tools come first, so on a name clash findFirst picks the request's own tool.
         tools.addAll(DynamicExtensionManager.getInstance().get(AITool.class));
      }
      // Access the arguments (parameters), either as JSON string or as map
      String arguments = (String)function.get("arguments");
      if (arguments == null)
      {
         // A map under "args" is serialized first so that both argument forms go through the same
         // parse below.
         arguments = new Json().toJson(function.get("args"));
      }
      Map<String, Object> argumentsMap = new Json().fromJson(arguments, HashMap.class);
      // Names are matched exactly, and the first match wins.
      Optional<AITool> foundTool = tools.stream().filter(c -> c.getName().equals(functionName)).findFirst();
      if (foundTool.isPresent())
      {
         try
         {
            Object result = foundTool.get().call(argumentsMap);
            if (result == null)
            {
               // A null result gives the caller null instead of a message.
               return null;
            }
            return new Json().toJson(result);
         }
         catch (AIToolException e)
         {
            // Only AIToolException becomes a JSON error for the model. Any other exception from
            // call() propagates to the caller.
            return new Json().toJson(Map.of("type", "error", "tool", functionName, "message", e.getMessage()));
         }
      }
      // An unknown tool gets the same error shape as a failing tool.
      return new Json().toJson(Map.of("type","error", "tool", functionName, "message", "Unknown tool " + functionName));
   }

    /**
     * The MCP Clients will be restarted.
     * Any running client will be closed and its tools unregistered.
     * Then a client is started for each configured server with an allowed command
     * and its tools are registered as {@link AITool AITools}.
     */
    public static void restartMcpClients()
    {
        // Holding this lock keeps two restarts from interleaving.
        synchronized (syncClients)
        {
            // Old clients are closed and all McpToolAdapter registrations are removed before new
            // clients start, so tools of a removed server do not stay registered.
            syncClients.forEach(c -> c.close());
            // Only McpToolAdapter instances are unregistered. Other AITool extensions remain.
            DynamicExtensionManager.getInstance().get(AITool.class).stream().filter(tool -> tool instanceof McpToolAdapter).forEach(
                    tool -> DynamicExtensionManager.getInstance().unregister(AITool.class, tool));
            syncClients.clear();
            mcpServerConfig.get().forEach(serverSetup -> {
                // Each entry must hold at least four elements in this order.
                String name = serverSetup.get(0);
                String command = serverSetup.get(1);
                String argsString = serverSetup.get(2);
                if (argsString == null || argsString.isBlank())
                {
                    // Blank args and env are replaced with an empty JSON array and an empty JSON
                    // object so the parse below succeeds.
                    argsString = "[]";
                }
                String envString = serverSetup.get(3);
                if (envString == null || envString.isBlank())
                {
                    envString = "{}";
                }
                // A failure for one server is logged, and the loop continues with the next server.
                try {
                    List<String> args = (List<String>) new Json().fromJson(argsString, List.class);
                    Map<String, String> env = (Map<String, String>) new Json().fromJson(envString, Map.class);

                    // Only these two commands are started. Any other command is logged and
                    // skipped.
                    if (command.equals("npx") || command.equals("python"))
                    {
                        var stdioParams = ServerParameters.builder(command).args(args).env(env).build();
                        var transport = new StdioClientTransport(stdioParams);
                        McpSyncClient client = McpClient.sync(transport).loggingConsumer(n -> McpLogForwarder.logNotification(n)).build();
                        // The client is added only after initialize returns, so a failing
                        // initialize leaves it out of syncClients.
                        try {
                            client.initialize();
                        } catch (Exception e) {
                            client.close();
                            throw e;
                        }
                        syncClients.add(client);

                        McpSchema.ListToolsResult list = client.listTools();
                        // Each adapter keeps the client that listed it, so its calls go to that
                        // server.
                        list.tools().stream().map(tool -> new McpToolAdapter(client, tool)).forEach(
                                tool -> DynamicExtensionManager.getInstance().register(AITool.class, tool));

                    }
                    else
                    {
                        AIServerPlugin.LOGGER.error("MCP running with command '" + command + "' is not allowed");
                    }
                } catch (Exception e) {
                    AIServerPlugin.LOGGER.error(e);
                }
            });
        }
    }
}
