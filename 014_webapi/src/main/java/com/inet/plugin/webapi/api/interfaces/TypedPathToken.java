package com.inet.plugin.webapi.api.interfaces;

import com.inet.annotations.InternalApi;

/**
 * Defines a typed path token.
 * 
 */
@InternalApi
public interface TypedPathToken<PATH_TOKEN>
{

  /**
   * Returns the name of this typed token used as prefix in the path.
   * 
   * @return the token
   */
  public abstract String getName();

  /**
   * Returns the prepared type for the given id
   * 
   * @param id the id to prepare the type for
   * @return the prepared type for the given id
   */
  public abstract PATH_TOKEN typeFor( String id );

  /**
   * Returns true if this token can handle the given token.
   *
   * @param token the token to prepare the type for
   * @return true if this token can handle the token
   */
  public default boolean canHandle( String token )
  {
    // Both a null result and any Throwable from typeFor count as "cannot handle", so typeFor may
    // reject a token by throwing.
    try {
      return typeFor(token) != null;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Returns the generic path extension (e.g. -test-id-).
   * 
   * @return the generic path extension
   */
  public default String getGenericPathToken()
  {
    // For example, the name "test" yields "-test-id-".
    return '-' + getName() + "-id-";
  }
}
