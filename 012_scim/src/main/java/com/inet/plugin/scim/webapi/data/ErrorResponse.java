package com.inet.plugin.scim.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;
import com.inet.plugin.scim.webapi.annotations.ScimSchema;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class implements the error response for "urn:ietf:params:scim:api:messages:2.0:Error" interface.
 */
@ScimSchema( name = "Error", schema = ErrorResponse.SCIM_IDENTIFIER )
@JsonData
public class ErrorResponse extends SCIMSchema
{

  /**
   * Both the class annotation and the schemas field use this constant, so they always name the
   * same URN.
   */
  protected static final @Nonnull String SCIM_IDENTIFIER = "urn:ietf:params:scim:api:messages:2.0:Error";

  @ScimAttribute( description = "A list of URNs that indicate the schemas supported by the SCIM server" )
  private List<String> schemas = List.of( SCIM_IDENTIFIER );

  @ScimAttribute( description = "The HTTP status code of the error response" )
  private String status;

  /**
   * Omitted while null. The int constructor never sets scimType, so that key is absent in its
   * output.
   */
  @JsonExcludeNull
  @ScimAttribute( description = "A human-readable message describing the error", required = false )
  private String detail;

  @JsonExcludeNull
  @ScimAttribute( description = "A SCIM-defined error type", required = false )
  private String scimType;

  /**
   * This are the type of errors to identify e.g. the cause of the error.
   */
  public enum ScimErrorType
  {
    invalidFilter,
    tooMany,
    uniqueness,
    mutability,
    invalidSyntax,
    invalidPath,
    noTarget,
    invalidValue,
    invalidVers,
    sensitive
  }

  /**
   * Create a new Error Response object.
   *
   * @param status The HTTP status code describing the error
   * @param error The error which occurred
   */
  public ErrorResponse( int status, Throwable error )
  {
    // The status is stored as a string, e.g. 404 becomes "404".
    this.status = status + "";
    this.detail = StringFunctions.getUserFriendlyErrorMessage( error );
  }

  /**
   * Create a new Error Response object with the HTTP status code 400.
   *
   * @param scimType The SCIM ErrorType which identifies the source of the error.
   * @param error The error which occurred
   */
  public ErrorResponse( ScimErrorType scimType, Throwable error )
  {
    // This constructor always reports 400. Use the int constructor for any other status.
    this.status = "400";
    this.detail = StringFunctions.getUserFriendlyErrorMessage( error );
    // The enum constant name becomes the value, e.g. invalidFilter gives "invalidFilter". Renaming
    // a constant changes the emitted value.
    this.scimType = scimType.toString();
  }
}
