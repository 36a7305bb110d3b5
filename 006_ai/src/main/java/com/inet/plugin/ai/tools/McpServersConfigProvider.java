/*
 * Lets administrators define MCP servers in an advanced-mode settings table with name, command,
 * args and env columns, test-launches each edited entry during validation, and stores the list on
 * save. The category, property group and table appear only in advanced mode, and the property
 * group also requires hosting access to the configuration permission. The table is filled from the
 * unsaved edit of mcpServersKey when one exists, otherwise from the stored value. validate parses
 * the changed JSON, checks each row, then starts the server over stdio, initializes it and lists
 * its tools. save writes the new value under mcpServersKey and restarts the MCP clients through
 * McpToolRegistry so they pick up the new list.
 */
package com.inet.plugin.ai.tools;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ai.api.McpLogForwarder;
import com.inet.plugin.ai.api.McpToolRegistry;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.client.transport.StdioClientTransport;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides a configuration structure for managing Model Context Protocol (MCP) servers.
 * This class allows administrators to define external servers that provide AI tools
 * by specifying the command, arguments, and environment variables needed to start them.
 */
public class McpServersConfigProvider extends AbstractStructureProvider {

    /**
     * The key used to store the list of MCP server configurations in the backend settings.
     * The value is expected to be a JSON array of arrays [name, command, args, env].
     */
    public static final ConfigKey mcpServersKey = new ConfigKey("tools.mcpservers", "[]", List.class);

    /**
     * Default constructor.
     * Uses "ConfigStructure" as the base I18N file.
     */
    public McpServersConfigProvider() {
        super("com.inet.plugin.ai.structure.i18n.ConfigStructure");
    }

    @Override
    public void addGroupsTo(@Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        // The group is added on every call, regardless of mode; 103 is its sort order and the key
        // doubles as the translation key.
        groups.add(new ConfigGroup(103, "categorygroup.ai", translate(settings, "categorygroup.ai"), null));
    }

    @Override
    public void addCategoriesTo(@Nonnull Set<ConfigCategory> categories, @Nonnull String groupName, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        // Both the group name and advanced mode must match; the last argument is the help key for
        // the category.
        if ("categorygroup.ai".equals(groupName) && advanced) {
            // This category is only offered in advanced mode.
            categories.add(new ConfigCategory(400, "category.ai.tools", translate(settings, "category.ai.tools"), "ai-integration.tools"));
        }
    }

    @Override
    @Nullable
    public URL getCategoryIcon(@Nonnull String key) {
        if ("category.ai.tools".equals(key)) {
            // The icon is resolved relative to this class's package, so a missing resource yields
            // null just as an unknown key does.
            return getClass().getResource("ai_tools_48.svg");
        }
        return null;
    }

    @Override
    public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> groups, @Nonnull String category, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        if ("category.ai.tools".equals(category)) {
            // This property group allows managing the MCP server configurations.
            if (SystemPermissionChecker.checkHostingAccess(Permission.CONFIGURATION)) {
                groups.add(new ConfigPropertyGroup(100, "group.ai.tools", translate(settings, "group.ai.tools")));
            }
        }
    }

    @Override
    public void addPropertiesTo(@Nonnull Set<ConfigProperty> properties, @Nonnull String group, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        if ("group.ai.tools".equals(group)) {
            if (advanced) {
                // A missing stored value falls back to an empty list, which yields an empty table
                // rather than a null failure.
                List<List> servers = settings.getValue(mcpServersKey, List.class);
                if (servers == null) {
                    servers = new ArrayList<>();
                }
                // A pending edit replaces the stored list so the table shows unsaved changes; each
                // inner row must hold only strings, since the conversion below copies them into
                // String arrays.
                List<List> editedServers = settings.getChangedValue(mcpServersKey, List.class);
                if (editedServers != null) {
                    servers = editedServers;
                }
                // Convert the nested Lists from JSON into String arrays for table editing.
                List<String[]> dataList = servers.stream().map(list -> (String[])list.toArray(new String[0])).collect(Collectors.toList());

                // Define columns for the MCP server table.
                // env is a JSON string.
                ConfigProperty[] columns = new ConfigProperty[] {
                    new ConfigProperty(0, "name", "SimpleText", translate(settings, "endpoints.name"), null, null, null),
                    new SelectConfigProperty(1, "command", "SimpleText", translate(settings, "endpoints.command"), "npx", null, List.of(new LocalizedKey("npx", "npx"), new LocalizedKey("python", "python"))),
                    new ConfigProperty(2, "args", "SimpleText", translate(settings, "endpoints.args"), "[]", null, null),
                    new ConfigProperty(3, "env", "SimpleText", translate(settings, "endpoints.env"), "{}", null, null)
                };
                // One add action is offered; new rows start with command "npx", args "[]" and env
                // "{}" from the column defaults.
                ConfigAction[] actions = new ConfigAction[] {
                    new ConfigAction(translate(settings, "endpoints.add"))
                };
                // Add a table to the settings UI for configuring MCP servers.
                addTableTo(properties, mcpServersKey.getKey(), "KeyLabel", settings, dataList, actions, columns);
            }
        }
    }

    /**
     * Runs only when the server list was changed; every message is reported against mcpServersKey.
     */
    @Override
    public void validate(@Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> msgs, @Nonnull ArrayList<ConfigConditionAction> configs, @Nonnull ConfigStructureSettings settings) {
        // Validate each defined MCP server entry.
        String newValue = settings.getChangedValue(mcpServersKey.getKey());
        if (newValue == null || newValue.isBlank()) {
            return;
        }
        // The JSON is an array of rows read by position: 0 name, 1 command, 2 args, 3 env.
        List<List> servers = new Json().fromJson(newValue, ArrayList.class);
        servers.forEach(keys -> {
            String name = (String)keys.get(0);
            if (name == null || name.isBlank()) {
                msgs.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "endpoints.name.required"), mcpServersKey));
            }
            String command = (String)keys.get(1);
            if (command == null || command.isBlank()) {
                msgs.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "endpoints.command.required"), mcpServersKey));
            } else if (!command.equals("npx") && !command.equals("python")) {
                msgs.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "endpoints.command.required"), mcpServersKey));
                return;
            }

            // msgs is shared across all rows, so any earlier message blocks the launch test; for
            // example, if row one lacks a name, row two is never started.
            if (msgs.size() > 0) {
                return;
            }

            String args = (String)keys.get(2);
            // A blank args value becomes "[]", which then parses to an empty list and is reported
            // as args required below.
            if (args == null || args.isBlank()) {
                args = "[]";
            }
            String env = (String)keys.get(3);
            if (env == null || env.isBlank()) {
                env = "{}";
            }

            // Collects log data the server sends during the test so a failure message can show the
            // server's own output.
            StringBuilder logBuilder = new StringBuilder();
            // Try to create MCPClient to check the configuration.
            try {
                List<String> argsList = new Json().fromJson(args, List.class);
                // At least one argument is required; a bare "npx" or "python" has nothing to run.
                if (argsList.size() == 0) {
                    msgs.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "endpoints.args.required"), mcpServersKey));
                    return;
                }
                Map<String, String> envMap = new Json().fromJson(env, Map.class);
                ServerParameters stdioParams = ServerParameters.builder(command)
                        .args(argsList)
                        .env(envMap)
                        .build();

                // The client starts the command as a child process over stdio, and
                // try-with-resources closes it once the check ends.
                try (McpSyncClient client = McpClient.sync(new StdioClientTransport(stdioParams)).loggingConsumer(notification -> {
                    logBuilder.append(notification.data());
                    McpLogForwarder.logNotification(notification);
                }).build()) {
                    // The initialize handshake and a tools listing must both succeed; any
                    // exception, including JSON parse errors above, lands in the catch.
                    client.initialize();
                    client.listTools();
                }
            } catch (Exception e) {
                // The generic exception text is used only when the server logged nothing, so
                // server output takes priority.
                if (logBuilder.isEmpty()) {
                    logBuilder.append(StringFunctions.getUserFriendlyErrorMessage(e));
                }
                msgs.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "mcp.error", logBuilder.toString()), mcpServersKey));
            }
        });
    }

    @Override
    public void addConditionsTo(@Nonnull List<ConfigConditionAction> ret, @Nonnull String category, boolean isExtended, @Nonnull ConfigStructureSettings settings) {
        // No specific conditions for MCP server configuration.
    }

    @Override
    public ConfigStructure.SaveState save(String propertyKey, String newValue, @Nonnull ConfigStructureSettings settings) {
        // Other property keys return NONE so that other providers can handle them.
        if (mcpServersKey.getKey().equals(propertyKey)) {
            // Save the list of MCP server configurations.
            settings.save(mcpServersKey, newValue);
            // Trigger a restart of MCP clients to load new configuration and tools.
            McpToolRegistry.restartMcpClients();
            // Reports SAVE only after the value is stored and the client restart has been
            // triggered.
            return ConfigStructure.SaveState.SAVE;
        }
        return ConfigStructure.SaveState.NONE;
    }
}
