package com.inet.plugin.ai.operative;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolEventScope;
import com.inet.plugin.ai.api.AIToolEventSink;
import com.inet.plugin.ai.api.AIToolException;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@code OperativeRun} AI tool that runs requests on the configured operative sidecars.
 */
public class OperativeRunTool implements AITool {

    /**
     * Operative node configuration key (JSON array).
     */
    public static final String CONFIG_KEY = AIOperativeServerPlugin.CONFIG_OPERATIVE_NODES.getKey();

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getName( )
    {
        // This name is also the label passed to the event adapter in executeRequest.
        return "OperativeRun";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getDescription( )
    {
        // Rebuilt on every call, so the listed node ids follow the current configuration.
        return "Runs the operative sidecar codex CLI via HTTP POST /run. "
                + "Required: node (configured operative id) or chatId (sticky-routed continuation); "
                + "stdin (non-blank request text; forwarded as the subprocess stdin only; argv is built server-side on the bridge). "
                + "Optional: timeout (seconds), cwd (must stay inside OPERATIVE_WORKSPACE on the sidecar), "
                + "chatId (string owner key — when set, the tool resumes the saved Codex session for that chat and keeps follow-up calls on the same sidecar). "
                + "Configured nodes: " + describeNodes();
    }

    /**
     * Lists configured node ids for the tool description only (never exposes URLs or tokens).
     */
    private static @Nonnull String describeNodes( )
    {
        // Any failure while reading config yields a placeholder, so building the description never
        // throws.
        try {
            List<OperativeNode> nodes = OperativeNode.loadConfiguredNodes();
            if( nodes.isEmpty() ) {
                return "[configure ai.operative.nodes]";
            }
            List<String> ids = new ArrayList<>( nodes.size() );
            for( OperativeNode node : nodes ) {
                ids.add( node.getId() );
            }
            return String.join( ", ", ids );
        } catch( Exception e ) {
            return "(unavailable)";
        }
    }

    /**
    {@inheritDoc}
     */
    @Override
    public @Nonnull List<ParameterDescription> getRequiredParameters( )
    {
        return List.of(
                new ParameterDescription( "node", "Operative node id from configuration. Optional when chatId is provided (sticky routing picks the node).",
                        ParameterType.string ),
                new ParameterDescription( "stdin", "Request text sent as stdin to codex (merged after optional node requestContext).", ParameterType.string ) );
    }

    /**
    {@inheritDoc}
     */
    @Override
    public @Nonnull List<ParameterDescription> getOptionalParameters( )
    {
        return List.of(
                new ParameterDescription( "timeout", "Optional timeout in seconds (default 120).",
                        ParameterType.integer ),
                new ParameterDescription( "cwd", "Optional working directory on the sidecar (restricted to workspace).", ParameterType.string ),
                new ParameterDescription( "chatId", "Optional owner key (chat / task id). When set, the tool keeps the conversation on the same sidecar and resumes the saved Codex session id.", ParameterType.string ) );
    }

    /**
    {@inheritDoc}
     */
    @Override
    public @Nullable Object call( @Nonnull Map<String, Object> parameters ) throws AIToolException
    {
        return runOperative( parameters, SessionStore.getDefault(), OperativeNode.loadConfiguredNodes() );
    }

    /**
     * Runs the operative with explicit session store and node list.
     *
     * @param parameters tool input from the backend
     * @param sessions where chat → session mappings are kept
     * @param nodes configured operative nodes
     * @return a map with {@code node}, the {@code chatId} if given, and the sidecar {@code response} map
     * @throws AIToolException when validation fails or the sidecar request fails
     */
    @Nullable Object runOperative( @Nonnull Map<String, Object> parameters, @Nonnull SessionStore sessions,
            @Nonnull List<OperativeNode> nodes ) throws AIToolException
    {
        // 120 seconds is used when timeout is absent.
        int timeoutValue = 120;
        Object timeoutParameter = parameters.get( "timeout" );
        if( timeoutParameter instanceof Number ) {
            // Any Number is accepted and truncated by intValue, e.g. 30.9 becomes 30. A string
            // such as "30" is rejected below.
            timeoutValue = ( (Number)timeoutParameter ).intValue();
        } else if( timeoutParameter != null ) {
            throw new AIToolException( "Optional parameter 'timeout' must be an integer." );
        }
        // stdin is required: an absent key or a non-string value fails.
        if( !( parameters.get( "stdin" ) instanceof String stdin ) ) {
            throw new AIToolException( "Required parameter 'stdin' must be a string." );
        }
        // cwd is passed as given, with no trimming. An absent cwd is sent as "".
        String cwdValue = "";
        Object cwdParameter = parameters.get( "cwd" );
        if( cwdParameter != null ) {
            cwdValue = cwdParameter.toString();
        }

        String chatId = null;
        Object chatIdParameter = parameters.get( "chatId" );
        // A blank chatId is treated as absent, so the run is untracked unless a node is named.
        if( chatIdParameter != null && !chatIdParameter.toString().isBlank() ) {
            chatId = chatIdParameter.toString().trim();
        }

        OperativeNode node;
        Object nodeParameter = parameters.get( "node" );
        String explicitNodeId = nodeParameter != null ? nodeParameter.toString().trim() : "";
        // An explicit node always wins over sticky routing, even when the chat was saved on
        // another node.
        if( !explicitNodeId.isBlank() ) {
            node = OperativeNode.findById( explicitNodeId, nodes );
            if( node == null ) {
                throw new AIToolException( "Unknown operative node: " + nodeParameter );
            }
        } else {
            if( chatId == null ) {
                throw new AIToolException( "Missing required parameter: node (or provide chatId for sticky routing)." );
            }
            node = OperativeNode.pickSticky( chatId, sessions, nodes );
            if( node == null ) {
                throw new AIToolException( "No operative nodes configured (ai.operative.nodes is empty)." );
            }
        }

        // A saved session is resumed only on the node it was saved for. Naming another node starts
        // a fresh tracked run there, and its session id then replaces the mapping.
        SavedSession saved = chatId != null ? sessions.load( chatId ) : null;
        String resumeSessionId = saved != null && node.matchesId( saved.getNodeId() )
                ? saved.getSessionId() : null;
        // Resume turns skip requestContext, so a blank caller stdin is blank here and rejected
        // below.
        String stdinValue = composeStdin( node.getRequestContext(), stdin, resumeSessionId != null );

        // On a first turn, blank stdin is allowed when the node's requestContext alone is
        // non-blank.
        if( stdinValue.isBlank() ) {
            throw new AIToolException( resumeSessionId != null
                    ? "Required parameter 'stdin' must be non-blank for a resume turn (the persona is already in the saved Codex session)."
                    : "Merged stdin is blank; provide non-blank 'stdin' and/or node requestContext." );
        }

        // Three shapes: resume a saved session, start a run whose session id is kept for this
        // chat, or run without any chat tracking.
        RunRequest runRequest = chatId != null
                ? ( resumeSessionId != null
                        ? RunRequest.ofSession( resumeSessionId, stdinValue, timeoutValue, cwdValue )
                        : RunRequest.ofTracked( stdinValue, timeoutValue, cwdValue ) )
                : RunRequest.ofUntracked( stdinValue, timeoutValue, cwdValue );
        // With no active event scope, sink is null and the blocking request is used.
        AIToolEventSink sink = AIToolEventScope.current().orElse( null );
        Map<String, Object> response;
        try {
            response = executeRequest( node, runRequest, sink );
        } catch( IOException ex ) {
            String message = ex.getMessage() != null ? ex.getMessage() : "operative_request_failed";
            // Retries only a resume turn whose failure text looks like a missing session. Every
            // other failure is reported as is.
            if( resumeSessionId == null || !isSessionMissing( message ) ) {
                throw new AIToolException( message );
            }
            // The stale mapping is dropped before retrying, so it stays removed even if the retry
            // fails.
            sessions.remove( chatId );
            try {
                // The retry is a fresh tracked run. requestContext is merged again because the new
                // session has not seen it.
                response = executeRequest( node,
                        RunRequest.ofTracked( composeStdin( node.getRequestContext(), stdin, false ), timeoutValue, cwdValue ), sink );
            } catch( IOException retryEx ) {
                throw new AIToolException( retryEx.getMessage() != null ? retryEx.getMessage() : "operative_request_failed" );
            }
        }
        // Stickiness exists only after a successful run returns a session id. Without one, no new
        // mapping is saved.
        if( chatId != null ) {
            String threadId = OperativeClient.extractSessionId( response );
            if( threadId != null ) {
                sessions.save( new SavedSession( chatId, node.getId(), threadId, Instant.now() ) );
            }
        }
        // Insertion order is kept, so keys come out as node, chatId (if any), then response.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put( "node", node.getId() );
        if( chatId != null ) {
            result.put( "chatId", chatId );
        }
        result.put( "response", response );
        return result;
    }

    /**
     * The stdin to send: resume turns send only the request text (the persona is already in the saved
     * session); first turns merge the node's requestContext.
     *
     * @param nodeContext the node's configured request context (may be blank)
     * @param callerStdin the caller's {@code stdin}
     * @param resume whether this call resumes a session
     * @return the stdin text to send
     */
    static @Nonnull String composeStdin( @Nullable String nodeContext, @Nonnull String callerStdin, boolean resume )
    {
        // Example: context "C", stdin "go". A resume sends "go"; a first turn sends "C\n\ngo".
        return resume ? callerStdin : OperativeNode.mergeText( nodeContext, callerStdin );
    }

    /**
     * Runs the request and returns the tool-visible map. With a sink the run is streamed, mirrored to
     * the sink and folded into the same outcome shape; without one the blocking run is used.
     *
     * @param node the target node
     * @param request the run request
     * @param sink where to mirror live progress, or {@code null} for the blocking run
     * @return the sidecar-shaped response map
     * @throws IOException on transport / sidecar failure
     */
    static @Nonnull Map<String, Object> executeRequest( @Nonnull OperativeNode node, @Nonnull RunRequest request,
            @Nullable AIToolEventSink sink ) throws IOException
    {
        // Without a sink the blocking call returns the sidecar's own response map.
        if( sink == null ) {
            return OperativeClient.runTask( node.getBaseUrl(), node.getToken(), request );
        }
        RunEventListener mirror = new AIToolEventAdapter( sink, "OperativeRun" );
        RunResult result = OperativeClient.runStream( node.getBaseUrl(), node.getToken(), request, mirror );
        // A stream error becomes an IOException, e.g. "operative_stream_<error>: <detail>".
        // runOperative can then apply the same session-missing retry as for transport failures.
        if( result.getError() != null ) {
            String detail = result.getErrorMessage() != null ? result.getErrorMessage() : "";
            throw new IOException( "operative_stream_" + result.getError() + ": " + detail );
        }
        return result.toMap();
    }

    /**
     * Whether an operative failure indicates the resumed Codex session is missing (retry as a fresh run).
     *
     * @param message the failure message from the bridge / client
     * @return {@code true} when the saved session should be discarded and the run retried
     */
    private static boolean isSessionMissing( @Nonnull String message )
    {
        // Matching is case-insensitive and substring-based, so any message containing one of these
        // phrases triggers a retry.
        String lower = message.toLowerCase();
        return lower.contains( "session_not_found" ) || lower.contains( "session not found" )
                || lower.contains( "no such session" ) || lower.contains( "unknown session" );
    }

}
