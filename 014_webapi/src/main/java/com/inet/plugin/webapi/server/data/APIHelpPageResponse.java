package com.inet.plugin.webapi.server.data;

import com.inet.annotations.JsonData;

/**
 * Represent the API Help Page content without the basic Header Area
 */
@JsonData
public class APIHelpPageResponse {

  /**
   * Read only through JSON serialization, since the class has no getter.
   */
  private String helpPageContent;

  /**
   * Create a APIHelpPageResponse with the given helpPageContent
   *
   * @param helpPageContent the body content of the help page without its header
   */
  public APIHelpPageResponse(String helpPageContent) {
    this.helpPageContent = helpPageContent;
  }
}
