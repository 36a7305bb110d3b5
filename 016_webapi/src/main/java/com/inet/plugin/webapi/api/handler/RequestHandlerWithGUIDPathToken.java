package com.inet.plugin.webapi.api.handler;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import javax.annotation.Nullable;

/**
 * This class can handle a path component with a GUID and generic tokens that start with the generic path token.
 * 
 * @param <INPUT> an object that is used as input
 * @param <OUTPUT> an object that is used as output
 */
@InternalApi
public abstract class RequestHandlerWithGUIDPathToken<INPUT,OUTPUT> extends RequestHandler.WithCurrentPathToken<INPUT, OUTPUT, GUID>
{

  /**
   * Create a new instance.
   *
   * @param path the path components of this handler
   */
  public RequestHandlerWithGUIDPathToken(String... path) {
    super(path);
  }
  
  @Override
  public boolean canHandle(@Nullable String pToken)
  {
    return canHandleWithoutResolving(pToken);
  }

  @Override
  public boolean canHandleWithoutResolving(@Nullable String pToken)
  {
    // Tokens are rejected without parsing when their expanded form is shorter than 25 characters.
    if (pToken == null || expandGenericToken(pToken).length() < 25) {
      return false;
    } else {
      // A token starting with the generic path token is checked as the GUID generated from its
      // hash code, so placeholder tokens are accepted.
      return isValidGUID(pToken) || isValidGUID(expandGenericToken(pToken));
    }
  }
  
  private boolean isValidGUID(String pToken)
  {
    try {
      GUID.checkID(pToken);
      return true;
    } catch (IllegalArgumentException e) {
      // nothing to do here. This is not an GUID
    } 
    return false;
  }

  private String expandGenericToken(String pToken)
  {
    if (pToken.startsWith(this.getGenericPathToken())) {
      GUID guid = GUID.generateFor(pToken.hashCode());
      return guid.toString();
    }
    return pToken;
  }
  
  @Override
  public GUID typeFor(String pToken)
  {
    // Returns null when neither the raw token nor its expanded form parses as a GUID.
    GUID guid = null;
    try {
      guid = GUID.valueOf(pToken);
    } catch (IllegalArgumentException e) {
      // this can happen, if wrong characters or wrong length is used
      try {
        guid = GUID.valueOf(expandGenericToken(pToken));
      } catch (IllegalArgumentException e1) {
        // is not a GUID
      }
    }
    return guid;
  }
  

}
