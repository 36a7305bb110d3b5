/*
 * Describes one authentication scheme as a JSON data object whose fields carry SCIM attribute
 * metadata for description, required state and allowed values. The type is an AuthenticationType
 * keyword, and the two URI fields are left out of the output while null.
 */
package com.inet.plugin.scim.webapi.data.provider;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;

import java.net.URI;

@JsonData
public class AuthenticationScheme
{

  @ScimAttribute( description = "The authentication scheme type",
                  canonicalValues = "oauth,oauth2,oauthbearertoken,httpbasic,httpdigest" )
  private AuthenticationType type;

  @ScimAttribute( description = "The authentication scheme name" )
  private String name;

  @JsonExcludeNull
  @ScimAttribute( description = "An HTTP addressable URL pointing to the authentication scheme's specification",
                  required = false )
  private URI specUri;

  @JsonExcludeNull
  @ScimAttribute( description = "An HTTP addressable URL pointing to the authentication scheme's human-consumable documentation",
                  required = false )
  private URI documentationUri;

  /**
   * Private and empty, and the class has no setters, so all four fields keep their defaults unless
   * assigned from within the class.
   */
  private AuthenticationScheme()
  {
  }
}
