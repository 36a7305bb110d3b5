/*
 * Serves the remote-GUI call ai.operative.health: invoke hands everything to getHealth, which
 * checks the CONFIGURATION permission, looks the node id up with OperativeNode.findNode, and wraps
 * the node's id and the map fetched from its base URL in a HealthResult. The permission check
 * comes before any lookup or network access, and an unknown id ends in an IOException.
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
 * Remote-GUI method {@code ai.operative.health}: fetches the health of a configured node. Requires
 * {@link Permission#CONFIGURATION}; an unknown node id is rejected.
 */
public class HealthMethod extends ServiceMethod<NodeRequest, HealthResult> {

  @Override
  public String getMethodName() {
    return "ai.operative.health";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public HealthResult invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, NodeRequest request) throws IOException {
    return getHealth(req, resp, request);
  }

  /**
   * @param request the request providing the node id
   * @return the fetched node model
   */
  public HealthResult getHealth( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, NodeRequest request )
      throws IOException {
    if (!SystemPermissionChecker.checkAccess( Permission.CONFIGURATION )) {
      throw new AccessDeniedException( Permission.CONFIGURATION );
    }
    // A null request or null id becomes the empty string, so findNode never receives null and the
    // id still passes through the unknown-node check below.
    String nodeId = request != null && request.nodeId != null ? request.nodeId : "";
    OperativeNode node = OperativeNode.findNode( nodeId );
    if (node == null) {
      throw new IOException( "operative_unknown_node" );
    }
    // The result carries the id reported by the found node, not the raw request value.
    return new HealthResult( node.getId(), OperativeClient.fetchHealth( node.getBaseUrl() ) );
  }
}
