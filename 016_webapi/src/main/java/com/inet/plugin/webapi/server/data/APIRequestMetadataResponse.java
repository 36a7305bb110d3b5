package com.inet.plugin.webapi.server.data;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A response DTO for webapi request metadata requests
 */
@JsonData
@InternalApi
public final class APIRequestMetadataResponse {

  private final boolean annotationApi;
  private final List<MultipartRequest> multipartRequests;

  /**
   * Create a new response
   * @param annotationApi the handler is an annotation api
   * @param multipartRequests the requests that must be sent as multipart
   */
  public APIRequestMetadataResponse( boolean annotationApi, @Nonnull List<MultipartRequest> multipartRequests ) {
    this.annotationApi = annotationApi;
    // List.copyOf stores an unmodifiable copy, so later changes to the caller's list are not seen;
    // a null list or null element throws NullPointerException.
    this.multipartRequests = List.copyOf( multipartRequests );
  }

  /**
   * @return true if the webapi handler is an annotation api
   */
  public boolean isAnnotationApi() {
    return annotationApi;
  }

  /**
   * @return the requests that must be sent as multipart
   */
  @Nonnull
  public List<MultipartRequest> getMultipartRequests() {
    // The returned list is unmodifiable; callers cannot add or remove entries.
    return multipartRequests;
  }

  /**
   * Describes how the request for one method must be encoded as multipart.
   */
  @JsonData
  public static final class MultipartRequest {

    private final String method;
    private final boolean json;
    private final List<String> uploadFields;

    /**
     * Create a new instance of this class.
     * @param method the method to which the request applies
     * @param json whether the payload must be sent encoded in a single json field
     * @param uploadFields the upload fields, i.e. field names that must be uploaded as files
     */
    public MultipartRequest( @Nonnull String method, boolean json, @Nonnull List<String> uploadFields ) {
      this.method = method;
      this.json = json;
      // Same copy rule as the outer class: unmodifiable, and null elements are rejected.
      this.uploadFields = List.copyOf( uploadFields );
    }

    /**
     * @return the method
     */
    @Nonnull
    public String getMethod() {
      return method;
    }

    /**
     * @return if the payload must be sent encoded in a JSON field
     */
    public boolean isJson() {
      return json;
    }

    /**
     * @return the fields that must be uploaded using a file upload
     */
    @Nonnull
    public List<String> getUploadFields() {
      return uploadFields;
    }
  }
}
