/*
 * Models the body of a SCIM search: a filter expression, an optional list of attributes, and
 * paging by a 1-based start index and a page size. The paging fields are Integer so that absent
 * values stay null and are left out of the JSON, which means callers of getStartIndex and getCount
 * must handle null.
 */
package com.inet.plugin.scim.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;
import com.inet.plugin.scim.webapi.annotations.ScimSchema;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;

/**
 * This class implements the request for the "urn:ietf:params:scim:api:messages:2.0:SearchRequest" interface.
 */
@ScimSchema( name = "Search", schema = "urn:ietf:params:scim:api:messages:2.0:SearchRequest" )
@JsonData
public class SearchRequest extends SCIMSchema
{

  @ScimAttribute( description = "The filter expression to use for searching" )
  private String filter;

  @JsonExcludeNull
  @ScimAttribute( description = "The attributes to include in the search results" )
  private String[] attributes;

  @JsonExcludeNull
  @ScimAttribute( description = "The 1-based index of the first result to return in the current set of search results" )
  private Integer startIndex;

  @JsonExcludeNull
  @ScimAttribute( description = "The maximum number of items to return per page" )
  private Integer count;

  /**
   * Private, so instances come only from deserialization; the base constructor still checks the
   * class annotation.
   */
  private SearchRequest()
  {
    //only for de/serialization
  }

  /**
   * Null when the request body carries no filter.
   */
  public String getFilter()
  {
    return filter;
  }

  /**
   * Null means no start index was sent; a sent value counts from 1, not 0.
   */
  public Integer getStartIndex()
  {
    return startIndex;
  }

  public Integer getCount()
  {
    return count;
  }
}
