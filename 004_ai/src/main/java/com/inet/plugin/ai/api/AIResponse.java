/*
 * Holds a reply text and an error text for a ResponseHandler; the communicators shown here set the
 * error text only when a request fails.
 */
package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;

@PublicApi
public class AIResponse {

  private String responseText;
  private String errorText;

  public AIResponse(String responseText, String errorText) {
    this.responseText = responseText;
    this.errorText = errorText;
  }

  public String getResponseText() {
    return responseText;
  }

  public String getErrorText() {
    return errorText;
  }

}
