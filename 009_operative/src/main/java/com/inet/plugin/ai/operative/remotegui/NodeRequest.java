package com.inet.plugin.ai.operative.remotegui;

/**
 * Request payload for the {@code ai.operative.health} and {@code ai.operative.probeRun} remote-GUI methods: identifies a
 * configured node by its id.
 */
public class NodeRequest {

  /** The id of the configured node. */
  public String nodeId;
}
