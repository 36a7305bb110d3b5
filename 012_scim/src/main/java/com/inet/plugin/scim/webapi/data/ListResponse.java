package com.inet.plugin.scim.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.annotations.JsonField;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;
import com.inet.plugin.scim.webapi.annotations.ScimSchema;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;

import java.util.List;

/**
 * This class implements the response for the "urn:ietf:params:scim:api:messages:2.0:ListResponse" interface.
 */
@ScimSchema( name = "ListResponse", schema = "urn:ietf:params:scim:api:messages:2.0:ListResponse" )
@JsonData
public class ListResponse extends SCIMSchema
{

  @ScimAttribute( description = "The total number of results returned by the list operation" )
  private int totalResults;

  /**
   * startIndex and itemsPerPage are set only by the paged factory. The single-list factory leaves
   * them null, so they are omitted.
   */
  @JsonExcludeNull
  @ScimAttribute( description = "The 1-based index of the first result in the current set of list results", required = false )
  private Integer startIndex;

  @JsonExcludeNull
  @ScimAttribute( description = "The number of items returned per page in the current set of list results", required = false )
  private Integer itemsPerPage;

  /**
   * Written under the key "Resources" with a capital R, and omitted when null.
   */
  @JsonExcludeNull
  @JsonField( name = "Resources" )
  @ScimAttribute( description = "The list of SCIM resources returned by the list operation" )
  private List<?> resources;

  private ListResponse()
  {
    //only for de/serialization
  }

  /**
   * Created a new {@link ListResponse} object.
   *
   * @param resources The list of resources to return
   * @return The response which contains the list of resources
   */
  public static ListResponse from( List<?> resources )
  {
    ListResponse response = new ListResponse();
    response.resources = resources;
    // Without paging, totalResults equals the list size, e.g. 3 resources give totalResults 3. A
    // null list throws NullPointerException here.
    response.totalResults = resources.size();
    return response;
  }

  /**
   * Created a new {@link ListResponse} object.
   *
   * @param resources The list of resources to return
   * @param start The result start index, starts with 1
   * @param count The count of results within this page.
   * @param totalResults The total amount of available results for all pages
   * @return The response which contains the list of resources as single page.
   */
  public static ListResponse from( List<?> resources, int start, int count, int totalResults )
  {
    // Reuses the single-list factory, then overwrites totalResults with the count across all
    // pages. For example, 10 resources from start 11 of 95 give startIndex 11, itemsPerPage 10 and
    // totalResults 95.
    ListResponse response = from( resources );
    response.startIndex = start;
    response.itemsPerPage = count;
    response.totalResults = totalResults;
    return response;
  }

  public int getTotalResults()
  {
    return totalResults;
  }

  public List<?> getResources()
  {
    return resources;
  }

  public Integer getStartIndex()
  {
    return startIndex;
  }
}
