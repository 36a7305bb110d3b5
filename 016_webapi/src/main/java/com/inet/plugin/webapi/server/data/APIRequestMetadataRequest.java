package com.inet.plugin.webapi.server.data;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * A request DTO for loading metadata about a webapi handler, e.g. where upload fields are located
 */
@JsonData
@InternalApi
public final class APIRequestMetadataRequest {

  /**
   * Defaults to empty so getPath never returns null when the object is built with the default
   * constructor and no path is set.
   */
  private String path = "";

  /**
   * Default constructor
   */
  public APIRequestMetadataRequest() {
  }

  /**
   * Create a new metadata request
   * @param path the url path
   */
  public APIRequestMetadataRequest( @Nonnull String path ) {
    this.path = path;
  }

  @Nonnull
  public String getPath() {
    return path;
  }
}
