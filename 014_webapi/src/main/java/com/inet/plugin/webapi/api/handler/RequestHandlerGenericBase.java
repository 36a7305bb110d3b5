package com.inet.plugin.webapi.api.handler;

import com.inet.annotations.InternalApi;

/**
 * A base class for the a Handler for the a collection of ids in the url.
 *
 * @param <T> the data
 * @param <R> the result
 * @param <V> A Handler for the id Part in the url.
 */
@InternalApi
public abstract class RequestHandlerGenericBase<T, R, V> extends RequestHandlerBase<T, R> {

  /**
   * The handler for the id in the url.
   */
  private GenericInfoHandler<V, ?> genericRequestHandler = null;

  /**
   * ctor for inheriting classes
   *
   * @param pathComponents the name together with the pathComponents makes the full path
   */
  public RequestHandlerGenericBase( String... pathComponents ) {
    super( pathComponents );
  }

  /**
   * empty ctor for inheriting classes
   */
  public RequestHandlerGenericBase() {
    super();
  }

  /**
   * Registers a handler for the id path element
   *
   * @param infoHandler the handler
   */
  public final void setGenericRequestHandler( GenericInfoHandler<V, ?> infoHandler ) {
    if (infoHandler == null) {
      throw new IllegalArgumentException( "request handler must not be null" );
    }
    // The handler can be set only once. A second call throws, and its message names the rejected
    // handler, not the registered one.
    if (genericRequestHandler != null) {
      throw new IllegalArgumentException(
          "A generic request handler has already been registered using the name: " + infoHandler.getName() );
    }
    genericRequestHandler = infoHandler;
  }

  /**
   * The handler for the id in the url.
   *
   * @return the handler
   */
  public final GenericInfoHandler<V, ?> getGenericInfoHandler() {
    // Null until setGenericRequestHandler has been called.
    return genericRequestHandler;
  }

  /**
   * The prefix of the arguments in the url.
   *
   * @return the prefix
   */
  public final String getGenericPathToken() {
    // With name "x" this yields "-x-id-", unlike the "-id-x-" of GenericInfoHandler, so the two
    // prefixes do not match each other.
    return "-" + getName() + "-id-";
  }
}
