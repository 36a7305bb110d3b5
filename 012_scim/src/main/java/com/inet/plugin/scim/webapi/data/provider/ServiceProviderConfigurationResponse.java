/*
 * Reports the service provider's SCIM capabilities as a JSON data object. The constructor fills
 * every feature block with fixed values, so each instance reports the same configuration. Each
 * feature block derives from Supported, which holds a single flag; the bulk and filter blocks
 * extend it with numeric limits. The two shared Supported constants are reused by several fields
 * of every instance.
 */
package com.inet.plugin.scim.webapi.data.provider;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;
import com.inet.plugin.scim.webapi.annotations.ScimSchema;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;

import java.util.ArrayList;
import java.util.List;

@ScimSchema(name = "Service Provider Configuration",
             schema = "urn:ietf:params:scim:schemas:core:2.0:ServiceProviderConfig",
             endpoint = "/ServiceProviderConfig")
@JsonData
public class ServiceProviderConfigurationResponse extends SCIMSchema
{

  /**
   * Public constant that the constructor also reports as the filter block's maxResults.
   */
  public static final int MAXIMUM_FILTERED_RESULTS = 200;

  @JsonExcludeNull
  @ScimAttribute(description = "An HTTP addressable URL pointing to the service provider's human-consumable help documentation",
                  required = false)
  private String documentationUri;

  @ScimAttribute(description = "A complex type that specifies PATCH configuration options")
  private Supported patch;

  @ScimAttribute(description = "A complex type that specifies bulk configuration options")
  private SupportedBulk bulk;

  @ScimAttribute(description = "A complex type that specifies FILTER configuration options")
  private SupportedFilter filter;

  @ScimAttribute(description = "A complex type that specifies password change configuration options")
  private Supported changePassword;

  @ScimAttribute(description = "A complex type that specifies sort configuration options")
  private Supported sort;

  @ScimAttribute(description = "A complex type that specifies ETag configuration options")
  private Supported etag;

  @ScimAttribute(description = "A list of supported authentication schemes",
                  required = false,
                  multiValued = true)
  private List<AuthenticationScheme> authenticationSchemes;

  /**
   * PATCH and filtering are reported as supported; bulk, password change, sort and ETag are not.
   * documentationUri stays null and is therefore left out of the JSON.
   */
  public ServiceProviderConfigurationResponse()
  {
    this.authenticationSchemes = new ArrayList<>();

    patch = Supported.IS_SUPPORTED;
    // Bulk is reported as unsupported yet still carries limits: 1000 operations and 1048576 bytes,
    // which is 1024 × 1024.
    bulk = new SupportedBulk( false, 1000, 1048576 );
    filter = new SupportedFilter( true, MAXIMUM_FILTERED_RESULTS );
    // Three fields share the NOT_IS_SUPPORTED object. Because its flag is private and has no
    // setter, sharing it across fields and responses still gives each field the same constant
    // value.
    changePassword = Supported.NOT_IS_SUPPORTED;
    sort = Supported.NOT_IS_SUPPORTED;
    etag = Supported.NOT_IS_SUPPORTED;
  }

  @JsonData
  public static class Supported
  {
    /**
     * Shared instances whose private flag has no setter, so every field that points at them
     * reports the same fixed value.
     */
    public static transient Supported IS_SUPPORTED = new Supported( true );
    public static transient Supported NOT_IS_SUPPORTED = new Supported( false );

    @ScimAttribute(description = "Indicates if this feature is supported")
    private boolean supported;

    /**
     * Private, so the outer class obtains instances only through the two constants and through the
     * subclasses' constructors.
     */
    private Supported( boolean supported )
    {
      this.supported = supported;
    }
  }

  @JsonData
  public static class SupportedBulk extends Supported
  {

    @ScimAttribute(description = "The maximum number of operations")
    private int maxOperations;

    @ScimAttribute(description = "The maximum payload size in bytes")
    private int maxPayloadSize;

    /**
     * Sets the flag through the base constructor first, then stores both limits unchecked.
     */
    private SupportedBulk( boolean supported, int maxOperations, int maxPayloadSize )
    {
      super( supported );
      this.maxOperations = maxOperations;
      this.maxPayloadSize = maxPayloadSize;
    }
  }

  @JsonData
  public static class SupportedFilter extends Supported
  {
    @ScimAttribute(description = "The maximum number of results")
    private int maxResults;

    /**
     * The outer class passes MAXIMUM_FILTERED_RESULTS here, so the advertised limit follows that
     * constant.
     */
    private SupportedFilter( boolean supported, int maxResults )
    {
      super( supported );
      this.maxResults = maxResults;
    }
  }
}
