package com.inet.plugin.ai.operative.remotegui;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Result of {@code ai.operative.health}: the node id and the fetched config. */
public class HealthResult {

  /** The node id the result belongs to. */
  public String nodeId;

  /** The fetched config of the node. */
  public Map<String, Object> config;

  /** Default constructor. */
  public HealthResult() {
  }

  /**
   * The config may be null, so readers of the result must not assume a map is present.
   */
  public HealthResult( @Nonnull String nodeId, @Nullable Map<String, Object> config ) {
    this.nodeId = nodeId;
    this.config = config;
  }
}
