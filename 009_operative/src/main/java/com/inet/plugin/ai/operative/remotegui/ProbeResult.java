package com.inet.plugin.ai.operative.remotegui;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Result of {@code ai.operative.probeRun}: the node id and the fetched config. */
public class ProbeResult {

  /** The node id the result belongs to. */
  public String nodeId;

  /** The fetched config of the node. */
  public Map<String, Object> config;

  /** Default constructor. */
  public ProbeResult() {
  }

  /**
   * The config may be null, so readers of the result must not assume a map is present.
   */
  public ProbeResult( @Nonnull String nodeId, @Nullable Map<String, Object> config ) {
    this.nodeId = nodeId;
    this.config = config;
  }
}
