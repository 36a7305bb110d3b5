package com.inet.plugin.webapi.api.handler;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import javax.annotation.Nullable;

/**
 * A base class for the guid in the url.
 */
@InternalApi
public abstract class GUIDInfoHandler<R> extends GenericInfoHandler<GUID, R> {

  /**
   * Creates a new instance with the name "guid".
   */
  public GUIDInfoHandler() {
    super( "guid" );
  }

  @Override
  public boolean canHandle( @Nullable String token ) {
    // Null and tokens shorter than 25 characters fail fast. A token with the generic path prefix
    // is measured as its generated GUID string, not as typed.
    if (token == null || normalizeToken(token).length() < 25) {
      return false;
    }
    return super.canHandle( token );
  }

  /**
   * Replaces a token starting with the generic path token by a GUID generated from its hash code.
   *
   * @param token the token
   * @return the generated GUID as string, or the token itself
   */
  private String normalizeToken(String token) {
    if (token.startsWith(getGenericPathToken())) {
      // String.hashCode is deterministic, so the same prefixed token always maps to the same GUID.
      return GUID.generateFor( token.hashCode() ).toString();
    } else {
      return token;
    }
  }

  @Override
  public GUID typeFor( String token ) {
    GUID guid = null;
    try {
      guid = GUID.valueOf( token );
    } catch (IllegalArgumentException e) {
      try {
        // Try the GUID generated from the hash code of a prefixed token
        guid = GUID.valueOf( normalizeToken(token) );
      } catch (IllegalArgumentException e2) {
        // not a valid GUID, null is returned
      }
    }
    return guid;
  }

}
