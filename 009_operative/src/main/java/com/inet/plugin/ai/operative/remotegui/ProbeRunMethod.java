/*
 * Serves the remote-GUI call ai.operative.probeRun: invoke delegates to getProbeRun, which
 * requires the CONFIGURATION permission, resolves the node id through OperativeNode.findNode, and
 * returns a ProbeResult holding the node's id and the map that OperativeClient.fetchHealth returns
 * for its base URL. Access is checked before any lookup or remote call, and an id with no matching
 * node raises an IOException.
 */
package com.inet.plugin.ai.operative.remotegui;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ai.operative.OperativeClient;
import com.inet.plugin.ai.operative.OperativeNode;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Remote-GUI method {@code ai.operative.probeRun}: fetches the config of a configured node. Requires
 * {@link Permission#CONFIGURATION}; an unknown node id is rejected.
 */
public class ProbeRunMethod extends ServiceMethod<NodeRequest, ProbeResult> {

  @Override
  public String getMethodName() {
    return "ai.operative.probeRun";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public ProbeResult invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, NodeRequest request) throws IOException {
    return getProbeRun(req, resp, request);
  }

  /**
   * @param request the request providing the node id
   * @return the fetched probe result
   */
  public ProbeResult getProbeRun( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, NodeRequest request )
      throws IOException {
    if (!SystemPermissionChecker.checkAccess( Permission.CONFIGURATION )) {
      throw new AccessDeniedException( Permission.CONFIGURATION );
    }
    // Missing request or id turns into the empty string, so findNode is never called with null and
    // such input still reaches the unknown-node check.
    String nodeId = request != null && request.nodeId != null ? request.nodeId : "";
    OperativeNode node = OperativeNode.findNode( nodeId );
    if (node == null) {
      throw new IOException( "operative_unknown_node" );
    }
    // The node's own id is returned rather than the request value.
    return new ProbeResult( node.getId(), OperativeClient.fetchHealth( node.getBaseUrl() ) );
  }
}
