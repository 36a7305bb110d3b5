package com.inet.plugin.ai.operative;

import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One configured operative sidecar node.
 */
public final class OperativeNode {

    private final String id;
    private final String baseUrl;
    private final String token;
    private final String description;
    private final String requestContext;

    /**
     * Creates an operative node definition.
     *
     * @param id stable node id
     * @param baseUrl sidecar base URL
     * @param token bearer token
     * @param description optional description
     * @param requestContext optional text merged before the caller's stdin
     */
    public OperativeNode( @Nonnull String id, @Nonnull String baseUrl, @Nonnull String token,
            @Nonnull String description, @Nonnull String requestContext )
    {
        // id, baseUrl and token must be non-null, while description and requestContext fall back
        // to "".
        this.id = Objects.requireNonNull( id );
        this.baseUrl = Objects.requireNonNull( baseUrl );
        this.token = Objects.requireNonNull( token );
        this.description = description != null ? description : "";
        this.requestContext = requestContext != null ? requestContext : "";
    }

    /**
     * Returns the node id.
     *
     * @return the node id
     */
    public @Nonnull String getId( )
    {
        return id;
    }

    /**
     * Returns the sidecar base URL.
     *
     * @return the base URL
     */
    public @Nonnull String getBaseUrl( )
    {
        return baseUrl;
    }

    /**
     * Returns the bearer token.
     *
     * @return the token
     */
    public @Nonnull String getToken( )
    {
        return token;
    }

    /**
     * Returns the configured request context (merged before the caller's stdin).
     *
     * @return the request context
     */
    public @Nonnull String getRequestContext( )
    {
        return requestContext;
    }

    /**
     * Case-insensitive node id match.
     *
     * @param candidate node id from config or tool call
     * @return {@code true} if this node matches
     */
    public boolean matchesId( @Nonnull String candidate )
    {
        // Only the candidate is trimmed. Ids read by parseNodes are already trimmed, so " A "
        // matches a node with id "a".
        return id.equalsIgnoreCase( candidate.trim() );
    }

    /**
     * Loads configured nodes from {@code ai.operative.nodes}.
     *
     * @return parsed nodes (possibly empty)
     */
    public static @Nonnull List<OperativeNode> loadConfiguredNodes( )
    {
        String raw = ConfigurationManager.getInstance().getCurrent()
                .get( AIOperativeServerPlugin.CONFIG_OPERATIVE_NODES.getKey() );
        return parseNodes( raw );
    }

    /**
     * Parses the configured JSON array of node objects.
     *
     * @param raw the config string
     * @return parsed nodes (possibly empty)
     */
    static @Nonnull List<OperativeNode> parseNodes( @Nullable String raw )
    {
        // Null, empty or whitespace-only config yields no nodes rather than an error.
        if( raw == null || raw.isBlank() ) {
            return new ArrayList<>();
        }
        List<?> array;
        try {
            // Malformed JSON, or JSON that is not an array, is swallowed and yields an empty list.
            // Bad config therefore looks the same as no config.
            array = new Json().fromJson( raw, List.class );
        } catch( RuntimeException e ) {
            return new ArrayList<>();
        }
        if( array == null ) {
            return new ArrayList<>();
        }
        List<OperativeNode> nodes = new ArrayList<>();
        for( Object element : array ) {
            // Array elements that are not JSON objects are skipped silently.
            if( !( element instanceof Map<?, ?> map ) ) {
                continue;
            }
            Object id = map.get( "id" );
            Object baseUrl = map.get( "baseUrl" );
            Object token = map.get( "token" );
            // An entry lacking id, baseUrl or token is skipped rather than rejecting the whole
            // array.
            if( id == null || baseUrl == null || token == null ) {
                continue;
            }
            String nodeId = id.toString().trim();
            String nodeUrl = baseUrl.toString().trim();
            // The token is kept untrimmed and may be empty. Only id and URL are checked for
            // emptiness below.
            String nodeToken = token.toString();
            String description = map.get( "description" ) != null ? map.get( "description" ).toString() : "";
            String requestContext = map.get( "requestContext" ) != null
                    ? map.get( "requestContext" ).toString() : "";
            // Blank values count as missing: {"id":"  "} trims to "" and is dropped.
            if( nodeId.isEmpty() || nodeUrl.isEmpty() ) {
                continue;
            }
            nodes.add( new OperativeNode( nodeId, nodeUrl, nodeToken, description, requestContext ) );
        }
        return nodes;
    }

    /**
     * Finds a node by id.
     *
     * @param id node id
     * @param nodes configured nodes
     * @return matching node or {@code null}
     */
    static @Nullable OperativeNode findById( @Nonnull String id, @Nonnull List<OperativeNode> nodes )
    {
        // The first case-insensitive match wins, so duplicate ids shadow later entries.
        for( OperativeNode node : nodes ) {
            if( node.matchesId( id ) ) {
                return node;
            }
        }
        return null;
    }

    /**
     * Finds a configured node (a blank id means {@code default}; {@code default} without an exact
     * match falls back to the first node).
     *
     * @param nodeId configured node id
     * @return matching node or {@code null}
     */
    public static @Nullable OperativeNode findNode( @Nullable String nodeId )
    {
        return resolveNode( nodeId, loadConfiguredNodes() );
    }

    /**
     * Finds a node using an explicit list.
     *
     * @param nodeId configured node id or blank for {@code default}
     * @param nodes the configured nodes
     * @return matching node or {@code null}
     */
    static @Nullable OperativeNode resolveNode( @Nullable String nodeId, @Nonnull List<OperativeNode> nodes )
    {
        // null, "" and "  " all resolve as "default". Other ids are trimmed.
        String effective = nodeId == null || nodeId.isBlank() ? "default" : nodeId.trim();
        OperativeNode exact = findById( effective, nodes );
        if( exact != null ) {
            return exact;
        }
        if( nodes.isEmpty() ) {
            return null;
        }
        // Fallback applies only to "default". With nodes [a, b], "default" returns a, while an
        // unknown "x" returns null.
        if( "default".equalsIgnoreCase( effective ) ) {
            return nodes.get( 0 );
        }
        return null;
    }

    /**
     * Builds the merged stdin line: optional node {@code requestContext}, blank line, caller text.
     *
     * @param requestContext node config request context (may be blank)
     * @param callerText caller {@code stdin}
     * @return merged text (non-blank when callerText is non-blank)
     */
    public static @Nonnull String mergeText( @Nullable String requestContext, @Nonnull String callerText )
    {
        if( requestContext == null || requestContext.isBlank() ) {
            return callerText;
        }
        // Only a completely empty caller text drops the separator. "  " still gives context +
        // "\n\n  ".
        if( callerText.isEmpty() ) {
            return requestContext;
        }
        // Example: context "C" and caller "hi" give "C\n\nhi".
        return requestContext + "\n\n" + callerText;
    }

    /**
     * Picks the configured node for a chat: reuse the saved sticky node when it is still configured,
     * else a deterministic hash node for the chat id.
     *
     * @param chatId the chat/task id
     * @param sessions the session store (sticky map)
     * @param nodes the configured nodes (same order each call)
     * @return the sticky node or {@code null} when no nodes are configured
     */
    static @Nullable OperativeNode pickSticky( @Nonnull String chatId, @Nonnull SessionStore sessions,
            @Nonnull List<OperativeNode> nodes )
    {
        if( nodes.isEmpty() ) {
            return null;
        }
        SavedSession saved = sessions.load( chatId );
        if( saved != null ) {
            // A saved node that is no longer configured falls through to hash selection.
            for( OperativeNode node : nodes ) {
                if( node.matchesId( saved.getNodeId() ) ) {
                    return node;
                }
            }
        }
        // floorMod keeps the index non-negative for negative hash codes, e.g. floorMod(-7, 3) = 2.
        // Adding, removing or reordering nodes can move a chat to a different node.
        int index = Math.floorMod( chatId.hashCode(), nodes.size() );
        return nodes.get( index );
    }
}
