package com.inet.plugin.webapi.api.interfaces;

import com.inet.annotations.InternalApi;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Defines methods for web api extensions or parent token handlers to retrieve and pass path tokens from parent to
 * children.
 * 
 */
@InternalApi
public interface TokenFromParentHandler<INPUT, OUTPUT, PATH_TOKEN>
{

  /**
   * Handles a request or the token tree with all parent tokens. Overwrite this method if you do not need to access the
   * complete path token tree. Note that this throws an {@link IllegalArgumentException} by default.
   * 
   * @param request the current request
   * @param response the response to write the content to
   * @param inputObject an object with user defined content derived from method
   *          {@link RequestHandlerBase#fromRequest(HttpServletRequest, HttpServletResponse, List)}, may be null
   * @param tokenObject an object derived from the path token or null for entry points
   * @param previewModeEnabled boolean, if the preview mode is active
   * @return an object with the current request response, this object is used to write the response or handled as input
   *         for children
   * @throws IOException if the writing to the response failes
   */
  default OUTPUT handle( HttpServletRequest request, HttpServletResponse response, @Nullable INPUT inputObject,
                         @Nullable PATH_TOKEN tokenObject, boolean previewModeEnabled )
    throws IOException
  {
    // Neither overload is abstract, so an implementation must override at least one of them. If it
    // overrides neither, both calls end in this exception.
    throw new IllegalArgumentException("This method or its parent method with the pathTokens parameter has to be implemented.");
  }

  /**
   * Handles a request or the token tree with all parent tokens. Overwrite this method if you need to access the
   * complete path token tree. Note that this calls the {@link #handle} method with the last token by default.
   * 
   * @param request the current request
   * @param response the response to write the content to
   * @param inputObject an object with user defined content derived from method
   *          {@link RequestHandlerBase#fromRequest(HttpServletRequest, HttpServletResponse, List)}, may be null
   * @param tokenObject an object derived from the last from the path token or null for entry points
   * @param pathTokens the complete path token tree
   * @param previewModeEnabled boolean, if the preview mode is active
   * @return an object with the current request response, this object is used to write the response or handled as input
   *         for children
   * @throws IOException if the writing to the response failes
   */
  default OUTPUT handle( HttpServletRequest request, HttpServletResponse response, @Nullable INPUT inputObject,
                         @Nullable PATH_TOKEN tokenObject, List<String> pathTokens, boolean previewModeEnabled )
    throws IOException
  {
    // Only the last token reaches the five-argument overload and pathTokens is dropped, so
    // implementations that override only that overload never see the full path.
    return handle(request, response, inputObject, tokenObject, previewModeEnabled);
  }

  /**
   * Returns true if the current request can be handled by the core servlet. Note that this calls the
   * {@link RequestHandlerBase#coreServletHasToHandleRequest(HttpServletRequest, List)} method of this instance with
   * the path tokens by default, if this instance is a {@link RequestHandlerBase}.
   * 
   * @param request the current request
   * @param typedObject an object derived from the path token
   * @param pathTokens the full path
   * @return true if the request can and should be handled by the core servlet but not by this servlet
   */
  default Boolean coreServletHasToHandleRequest( HttpServletRequest request, PATH_TOKEN typedObject,
                                                 List<String> pathTokens )
  {
    // The type check guards the cast, so implementations that are not a RequestHandlerBase skip
    // straight to FALSE. typedObject is ignored by this default.
    try {
      if (RequestHandlerBase.class.isAssignableFrom(getClass())) {
        return RequestHandlerBase.class.cast(this).coreServletHasToHandleRequest(request, pathTokens);
      }
    } catch (ClassCastException e) {
      // do nothing
    }
    // FALSE keeps the request with this handler instead of passing it to the core servlet.
    return Boolean.FALSE;
  }
}
