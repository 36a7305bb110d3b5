package com.inet.plugin.webapi.api.handler;

import com.inet.annotations.InternalApi;

/**
 * A Handler for the elements in the webpath
 *
 * @param <T> The data
 * @param <R> the result
 */
@InternalApi
public abstract class GenericInfoHandler<T, R> extends RequestHandlerBase<T, R> {

  /**
   * ctor for inheriting classes
   *
   * @param pathComponents the name together with the pathComponents makes the full path
   */
  public GenericInfoHandler( String... pathComponents ) {
    super( pathComponents );
  }

  /**
   * get the type of this element
   *
   * @param token the token
   * @return a non null value if this parser accepts this element, null otherwise
   */
  public abstract T typeFor( String token );

  /**
   * get a information for the type.
   *
   * @param token a token
   * @return true, if this can handle the token
   */
  public boolean canHandle( String token ) {
    try {
      // Any Throwable from typeFor, errors included, counts as not handled instead of propagating.
      return typeFor( token ) != null;
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * The prefix of the arguments in the url.
   *
   * @return the prefix
   */
  public final String getGenericPathToken() {
    // With name "x" this yields "-id-x-", the reverse order of the "-x-id-" prefix in
    // RequestHandlerGenericBase.
    return "-id-" + getName() + "-";
  }
}
