/*
 * Wraps one MCP tool together with the client that listed it, so the tool can be registered and
 * offered as an AITool, and forwards each call through that same client under the tool's name.
 */
package com.inet.plugin.ai.api;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Adapts an MCP tool to an {@link AITool}.
 */
public class McpToolAdapter implements AITool {
    private final McpSchema.Tool mcpTool;
    private final McpSyncClient mcpClient;

    public McpToolAdapter(McpSyncClient client, McpSchema.Tool tool)
    {
        this.mcpClient = client;
        this.mcpTool = tool;
    }

    @Override
    @Nonnull
    public String getName()
    {
        return mcpTool.name();
    }

    @Override
    @Nonnull
    public String getDescription()
    {
        return mcpTool.description();
    }

    @Override @Nonnull
    public List<ParameterDescription> getRequiredParameters()
    {
        // Only the schema's required names are exposed, each typed as a string with its name
        // reused as description; property types in the schema are not read.
        List<String> required = mcpTool.inputSchema().required();
        if (required == null) {
            return new ArrayList<>();
        }
        return required.stream().map(r -> new ParameterDescription(r, r, ParameterType.string)).collect(Collectors.toList());
    }

    @Override @Nonnull
    public List<ParameterDescription> getOptionalParameters()
    {
        // Always empty, so optional schema properties are never announced to the model.
        return new ArrayList<>();
    }

    @Override
    public Object call(@Nonnull Map<String, Object> parameters)
    {
        McpSchema.CallToolResult callToolResult = mcpClient.callTool(new McpSchema.CallToolRequest(mcpTool.name(), parameters));
        List<McpSchema.Content> content = callToolResult.content();
        if (content == null) {
            return null;
        }
        // One text item returns its plain string; one other item returns that item; several items
        // return the whole list.
        if (content.size() == 1 && content.get(0) instanceof McpSchema.TextContent) {
            return ((McpSchema.TextContent)content.get(0)).text();
        }
        return content.size() == 1 ? content.get(0) : content;
    }
}
