/*
 * Models a SCIM bulk message as a JSON data object: a fail-on-errors count plus a list of nested
 * operations, each with method, bulk id, version, path, location and a payload that is itself a
 * SCIMSchema. Because the class extends SCIMSchema, the base constructor reads the ScimSchema
 * annotation of the runtime class, so the annotation must stay on it. An operation's response and
 * status are dropped from the JSON while they are null.
 */
package com.inet.plugin.scim.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;
import com.inet.plugin.scim.webapi.annotations.ScimSchema;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;

import java.util.List;

/**
 * This class implements the request for the "urn:ietf:params:scim:api:messages:2.0:BulkRequest" interface.
 */
@ScimSchema( name = "Bulk", schema = "urn:ietf:params:scim:api:messages:2.0:BulkRequest" )
@JsonData
public class BulkRequest extends SCIMSchema
{

  @ScimAttribute( description = "The number of errors returned when processing a bulk request" )
  private int failOnErrors;

  @ScimAttribute( description = "Operations to be performed in bulk" )
  private List<Operation> operations;

  /**
   * Protected so that BulkResponse can extend it; since the base constructor reads the annotation
   * of the runtime class, a BulkResponse instance reports the BulkResponse schema id, not this
   * one.
   */
  protected BulkRequest()
  {
    //only for de/serialization
  }

  /**
   * The operation request model is used in the {@link BulkRequest#operations}.
   */
  @JsonData
  public static class Operation
  {

    @ScimAttribute( description = "The HTTP method for the operation" )
    private String method;

    @ScimAttribute( description = "The ID for the operation within the bulk request" )
    private String bulkId;

    @ScimAttribute( description = "The version of the resource being operated on", required = false )
    private String version;

    @ScimAttribute( description = "The path to the resource endpoint for the operation" )
    private String path;

    /**
     * Typed as the abstract SCIMSchema, so any concrete payload must be a subclass carrying a
     * ScimSchema annotation, because the base constructor throws IllegalArgumentException
     * otherwise.
     */
    @ScimAttribute( description = "The data payload for the operation" )
    private SCIMSchema data;

    @ScimAttribute( description = "The location URL of the created resource after a successful operation", required = false )
    private String location;

    @JsonExcludeNull
    @ScimAttribute( description = "The response payload for the operation", required = false )
    private SCIMSchema response;

    /**
     * Integer instead of int so the field can stay null and be left out of the JSON.
     */
    @JsonExcludeNull
    @ScimAttribute( description = "The HTTP status code of the operation response", required = false )
    private Integer status;

  }

}
