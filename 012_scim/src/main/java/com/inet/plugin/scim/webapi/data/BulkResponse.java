package com.inet.plugin.scim.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.plugin.scim.webapi.annotations.ScimSchema;

/**
 * This class implements the response for the "urn:ietf:params:scim:api:messages:2.0:BulkResponse" interface.
 */
@ScimSchema( name = "Bulk", schema = "urn:ietf:params:scim:api:messages:2.0:BulkResponse" )
@JsonData
public class BulkResponse extends BulkRequest
{

  /**
   * The class's own ScimSchema annotation overrides the inherited one, so getExtensionName yields
   * the BulkResponse id.
   */
  private BulkResponse()
  {
    //only for de/serialization
  }

}
