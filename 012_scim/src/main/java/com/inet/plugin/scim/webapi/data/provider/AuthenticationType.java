package com.inet.plugin.scim.webapi.data.provider;

/**
 * This enum contains the different methods of authentication.
 */
public enum AuthenticationType
{
  /**
   * Constant names are the keywords and must match canonicalValues in AuthenticationScheme.
   */
  oauth, oauth2, oauthbearertoken, httpbasic, httpdigest
}
