package com.inet.plugin.webapi.server.data;

import com.inet.annotations.JsonData;

/**
 * Represents a Request for the {@link com.inet.plugin.webapi.server.handler.APIHelpPageHandler}.
 */
@JsonData
public class APIHelpPageRequest {

  /**
   * Starts as an empty string rather than null, because getHelpPage calls startsWith on it
   * directly.
   */
  private String path = "";

  /**
   * Get the path of the Action for the Page
   *
   * @return the String Path
   */
  public String getPath() {
    return path;
  }
}
