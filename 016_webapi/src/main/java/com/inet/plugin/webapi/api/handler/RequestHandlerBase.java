package com.inet.plugin.webapi.api.handler;

import com.inet.annotations.InternalApi;
import com.inet.http.ClientMessageException;
import com.inet.lib.io.PositionInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.interfaces.TypedPathToken;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base implementation for RequestHandlers.
 */
@InternalApi
public abstract class RequestHandlerBase<INPUT, OUTPUT>
{
  /**
   * The path of this handler. Every element must match the regex [a-zA-Z\.-0-9]+ or be a version like 'v1', 'v2', ....
   */
  @Nonnull
  private final String                                path;

  /**
   * Children are keyed by their getName(), which is the joined, lower-cased path, so lookups must
   * use that same form.
   */
  @Nonnull
  private final HashMap<String, RequestHandlerBase<?, ?>> handlersByName = new HashMap<>();

  /**
   * This Type is used to automatically provide an example JSON for Swagger.
   */
  @Nullable
  private Type                                        inputType;

  /**
   * This Type is used to automatically provide an example JSON for Swagger.
   */
  @Nullable
  private Type                                        outputType;

  /**
   * This is an optional generic handler if for this handlerclass an annotation (maybe default) exists. This handler will
   * then be called, if not for a specific handlerName a handler is set.
   */
  @Nullable
  private RequestHandler<?, ?>                        genericRequestHandler;

  /**
   * Create a new instance.
   *
   * @param pathComponents the path that must be accessed. Use GENERIC constant for path versions and objectnames. Every given
   *     path element must match [a-zA-Z\.-0-9]+ or version tokens like v1, v2, ...
   */
  public RequestHandlerBase(@Nonnull String... pathComponents)
  {
    // buildPath strips a leading slash in place, so an array passed explicitly as the argument is
    // modified.
    this.path = buildPath(pathComponents);

    resolveGenericTypes();
  }

  /**
   * This constructor only works for NamedExtension subclasses; otherwise path stays null and
   * buildPath throws. Input and output types are resolved as in the constructor with path components.
   */
  public RequestHandlerBase() {
    String path = null;

    if (NamedExtension.class.isAssignableFrom(getClass())) {
      path = ((NamedExtension)this).getExtensionName();
    }

    this.path = buildPath(path);
    resolveGenericTypes();
  }

  /**
   * Resolves inputType and outputType from the generic superclass of the runtime class.
   */
  private void resolveGenericTypes() {
    // Evaluate the type of the Input and Output
    Class<?> clazz = this.getClass();
    // Walk up the hierarchy to the first superclass with at least two type arguments; its first
    // two are taken as INPUT and OUTPUT, in that order.
    Type genericSuperType = null;
    do {
      genericSuperType = clazz.getGenericSuperclass();

      if (!(genericSuperType instanceof ParameterizedType)
          || ((ParameterizedType)genericSuperType).getActualTypeArguments().length < 2) {
        genericSuperType = null;
        clazz = clazz.getSuperclass();
      }
    } while (genericSuperType == null && clazz != null && !clazz.equals(Object.class));

    // If no such superclass is found, both types stay null, and getJsonFromRequest then always
    // returns null.
    if (genericSuperType != null) {
      Type[] actualTypeArguments = ((ParameterizedType)genericSuperType).getActualTypeArguments();
      if (actualTypeArguments != null && actualTypeArguments.length > 0) {
        this.inputType = actualTypeArguments[0];
      }
      if (actualTypeArguments != null && actualTypeArguments.length > 1) {
        this.outputType = actualTypeArguments[1];
      }
    }
  }

  /**
   * Handle the given path and check the values.
   *
   * @param path list with all path elements
   * @return the joined, lower case path
   */
  private String buildPath(@Nonnull String... path)
  {
    // A null or zero-length array is rejected before any element is checked.
    if (path == null || path.length == 0) {
      throw new IllegalArgumentException("path components must not be null or empty");
    }

    // check path
    for (int i = 0; i < path.length; i++) {
      String p = path[i];
      if (p == null) {
        throw new IllegalArgumentException("path element must not be null");
      }

      // Only one leading slash is removed, so "//x" still reaches the pattern check as "/x".
      if (p.length() > 0 && p.charAt(0) == '/') {
        path[i] = p = p.substring(1);
      }

      if (p.trim().isEmpty()) {
        throw new IllegalArgumentException("path element must not be empty after trim");
      }

      // ".", ".." and any element containing "./" are rejected explicitly before the pattern is
      // applied.
      if ("..".equals(p) || ".".equals(p) || p.contains("./") || !p.matches("^([a-zA-Z.\\-0-9]+|v[0-9]+)$")) {
        throw new IllegalArgumentException(
            "path element must contain only alphabet characters (a-z and A-Z) or represent a version string (v1, v2, ...): "
                + p);
      } else if (p.length() >= 25) {
        throw new IllegalArgumentException(
            String.format("path element must not be longer than %d characters", Integer.valueOf(24)));
      }
    }

    // Lower-casing happens after validation, so {"/v1", "Users"} becomes "v1/users".
    return String.join("/", path).toLowerCase();
  }

  /**
   * Give back the path under which this handler should be called, like 'v1/....'
   *
   * @return the name
   */
  @Nonnull
  public final String getName()
  {
    return path;
  }

  /**
   * Check if this handler is allowed to handle all events during maintenance mode.
   *
   * @return true if this is allowed
   */
  public boolean isAllowedInMaintenanceMode()
  {
    return false;
  }

  /**
   * Check if this handler should be called on un-authenticated sessions.
   *
   * @return true if this is allowed
   */
  public boolean isAllowedWithoutAuthentication()
  {
    return false;
  }

  /**
   * Register a new handler. Throws an IllegalArgumentException if a handler with the same name is already registered.
   *
   * @param handler the new handler that can handle a nested path
   */
  public final synchronized void registerRequestHandler(@Nonnull RequestHandlerBase<?, ?> handler)
  {
    // Null is checked explicitly because the @Nonnull annotation is not enforced at run time.
    if (handler == null) {
      throw new IllegalArgumentException("request handler must not be null");
    }

    String name = handler.getName();
    // The first registration wins. Because names are lower-cased, handlers built with "Foo" and
    // "foo" collide.
    if (handlersByName.containsKey(name)) {
      throw new IllegalArgumentException("There is already registed handler under the name: " + name);
    }

    handlersByName.put(name, handler);
  }

  /**
   * Return a handler with the given name.
   *
   * @param handlerName optional generic handlerName
   * @return null if no handler match
   */
  public final @Nullable RequestHandlerBase<?, ?> getHandler(@Nonnull String handlerName)
  {
    return handlersByName.get(handlerName);
  }

  /**
   * Return a list of all handlers handled by this RequestHandler.
   *
   * @return the list of all handlers
   */
  public final List<RequestHandlerBase<?, ?>> getAllHandlers()
  {
    // Returns a copy, so callers cannot change the registry. The order follows the HashMap and is
    // unspecified.
    return new ArrayList<>(handlersByName.values());
  }

  /**
   * Check if the result of this class should automatically stored in the HttpServletResponse. If yes, then this
   * RequestHandler can only return a json object.
   *
   * @return true, if a resulting JsonObject from handle or the groove exception can put into the HttpServletResponse.
   */
  public boolean shouldSendJsonResponse()
  {
    return true;
  }

  /**
   * Get the page of a global table of contents. If null no help is accessible.
   *
   * @return key to a page
   */
  public abstract String getHelpPageKey();

  /**
   * Handle the given request and return a jsonResponse. This method must be implemented if you want to handle the
   * request yourself and are not interested to use of the given names.
   *
   * @param request the request
   * @param response the response
   * @param inputObject the typed Json object if this class is instance of TypedRequestHandler and a json Object is
   *          stored in the body. Null if no object is given.
   * @param pathTokens all elements contained in the path that has been used to access this handler. The first element
   *          after the version is the first element of the list
   * @param previewModeEnabled true if this is currently in preview mode, false if a real handling happens. If this is
   *          false, then implementing handles must handle them.
   * @return the result or null if nothing specified
   * @throws IOException if the processing failed
   */
  public abstract OUTPUT handle(@Nonnull HttpServletRequest request,
                                @Nonnull HttpServletResponse response,
                                @Nullable INPUT inputObject,
                                @Nonnull List<String> pathTokens,
                                boolean previewModeEnabled) throws IOException;

  /**
   * Some requests need access to the core servlet, that don't want to log in into the servlet, DataServlet. Most of
   * that calls wants converted output.
   *
   * @param request that was send to this servlet
   * @param pathTokens the tokens from the path
   * @return true, if this request handler must take over the action
   */
  public Boolean coreServletHasToHandleRequest(@Nonnull HttpServletRequest request, @Nonnull List<String> pathTokens)
  {
    return false;
  }

  /**
   * Cast the given response as OUTPUT. This functions is needed, because Generics removes most of the run-time checks,
   * so you can cast everything to OUTPUT.
   *
   * @param response the response from #handle(HttpServletRequest, HttpServletResponse, Object, List, boolean) with an other type that must be
   *          converted
   * @param <Y> the casted response
   * @return the casted response
   */
  public final <Y> OUTPUT getTypedResponse(@Nonnull Y response)
  {
    // The cast is unchecked, so a value of the wrong type only fails with ClassCastException where
    // the caller uses it as OUTPUT.
    @SuppressWarnings("unchecked")
    OUTPUT output = (OUTPUT)response;
    return output;
  }

  /**
   * Set the generic request handler that must be called for this handler. The request handler has to implement
   * {@link TypedPathToken} and can only be set once.
   *
   * @param requestHandler a generic handler to process a predefined look-up-query
   */
  public final void setGenericRequestHandler(@Nullable RequestHandler<?, ?> requestHandler)
  {
    // Null is rejected despite the @Nullable parameter annotation.
    if (requestHandler == null) {
      throw new IllegalArgumentException("The request handler must not be null");
    } else if (!TypedPathToken.class.isAssignableFrom(requestHandler.getClass())) {
      throw new IllegalArgumentException("The request handler has to implement TypedPathToken.");
    }

    // Can be set only once; a second call throws, even when it passes the same handler.
    if (this.genericRequestHandler == null) {
      this.genericRequestHandler = requestHandler;

    } else {
      throw new IllegalArgumentException("A generic request handler has already been registered using the name: "
                                         + requestHandler.getName());
    }
  }

  /**
   * Return the generic request handler.
   *
   * @return if any is registered
   */
  public final RequestHandler<?, ?> getGenericRequestHandler()
  {
    return genericRequestHandler;
  }

  /**
   * Check, if this method is allowed for data in request.
   * 
   * @param pRequest the http request
   * @return true, if this handler accept data in request
   */
  public boolean isMethodAllowedForData(@Nonnull HttpServletRequest pRequest)
  {
    // Only POST and PUT are treated as carrying a body. The method name is compared
    // case-insensitively.
    return "POST".equalsIgnoreCase(pRequest.getMethod()) || "PUT".equalsIgnoreCase(pRequest.getMethod());
  }

  /**
   * Convert the content to a json request and return it.
   *
   * @param request to convert
   * @return json object of the string inside the request. Null, if the method of the request does not allow data in
   *         the request (GET, DELETE)
   * @throws ClientMessageException if JSON object is not coded in UTF8, has a broken format or the type does not fit
   * @throws IllegalStateException if JSON object has not all key coverd by the type
   */
  public final @Nullable INPUT getJsonFromRequest(@Nonnull HttpServletRequest request)
  {
    // Nothing is parsed for methods without a body, or when the input type is absent, Object or
    // Void.
    if (!isMethodAllowedForData(request) || inputType == null || inputType == Object.class || inputType == Void.class) {
      return null;
    }

    try {
      // Only unchecked exceptions can escape from this call, so the rethrow below needs no throws
      // clause. It is logged at debug level and rethrown unchanged.
      return jsonFromRequest(request, inputType);
    } catch (Throwable t) {
      WebAPICoreServerPlugin.LOGGER.debug("Could not find JSON from request: " + t.getLocalizedMessage());
      throw t;
    }
  }

  /**
   * Do the real JSON to Object conversion.
   *
   * @param request to find a string inside
   * @param responseType the type to parse to
   * @return an object of the requested type
   * @throws ClientMessageException if JSON object is not coded in UTF8, has a broken format or the type does not fit
   * @throws IllegalStateException if JSON object has not all key coverd by the type
   */
  protected final INPUT jsonFromRequest(@Nonnull HttpServletRequest request, @Nonnull Type responseType)
  {
    try {
      return jsonFromRequestWithType(request, responseType);
    } catch (JsonException | IOException e) {
      WebAPICoreServerPlugin.LOGGER.debug(e);
      // The cause chain is walked so that a UTF-8 decoding error wrapped inside a JsonException
      // gets its own message. Every other failure gets the generic JSON error.
      Throwable c = e;
      while (c != null) {
        if (c instanceof UTFDataFormatException) {
          throw new ClientMessageException(WebAPICoreServerPlugin.MSG.getMsg("webapi.utf8Error", e.getMessage()));
        }
        c = c.getCause();
      }
      throw new ClientMessageException(WebAPICoreServerPlugin.MSG.getMsg("webapi.jsonError", e.getMessage()));
    }
  }

  /**
   * Return the json object from request. If no content available a {@code null} is returned.
   *
   * @param request the target request
   * @param typeClass a type that define the object
   * @param <T> the type of the result. The static type of typeClass
   * @return the json or {@code null} if no json can instancated
   * @throws JsonException if the content contain errors
   * @throws IOException if json cannot be loaded from stream
   */
  public final <T> T jsonFromRequestWithType(@Nonnull HttpServletRequest request, @Nonnull Type typeClass)
      throws JsonException,
      IOException

  {
    Json json = new Json();
    Part part = null;
    InputStream inputStream = null;
    try {
      // A multipart part named "json" is preferred. Any failure, including a null part, falls back
      // to reading the raw request body.
      part = request.getPart("json");
      inputStream = part.getInputStream();
    } catch (IOException | IllegalStateException | ServletException | NullPointerException e) {
      // body based json
      part = null;
      inputStream = request.getInputStream();
    }
    // Counting the bytes consumed lets an empty body be told apart from content that cannot be
    // parsed.
    PositionInputStream positionInputStream = new PositionInputStream(inputStream);
    Map<String, String> unkownKeys = new HashMap<>();
    T result;
    try {
      // Keys that the target type does not have are collected into unkownKeys instead of being
      // silently ignored.
      result = json.fromJson(positionInputStream, typeClass, unkownKeys, null);
    } catch (JsonException | EOFException e) {
      // to support manual build request body-less JSON objects.
      if (positionInputStream.getPosition() == 0) {
        // Nothing was read, so a body-less request yields null input instead of an error.
        return null;
      } else {
        // we have stream data that cannot be converted to the target format.
        throw e;
      }
    } finally {
      if (part != null) {
        inputStream.close();
      }
    }
    // Any extra key fails the request with a list such as 'foo', 'bar'. jsonFromRequest does not
    // catch this exception, so it reaches the caller unchanged.
    if (!unkownKeys.isEmpty()) {
      throw new IllegalStateException(WebAPICoreServerPlugin.MSG.getMsg(
                                                                        "webapi.additionalDataError",
                                                                        "'"
                                                                            + String.join("', '",
                                                                                          unkownKeys.keySet().stream().map(key -> key.toString()).collect(Collectors.toList()))
                                                                            + "'"));
    }
    return result;
  }

  /**
   * Check if this element is available. This will be use by SubRequestHandler that has TypedPathToken to disable unavailable elements.
   * So this will not be visible in Swagger and the creation or naming will be switched off.
   *
   * @return true if available
   */
  public boolean isAvailable()
  {
    return true;
  }

  /**
   * This type converted into JSON will be used to create an example request.
   *
   * @return the input type or null if no specified
   */
  public final @Nullable Type getInputType()
  {
    // Object and Void mean "no type", so no example is generated for them.
    return inputType == null || inputType == Object.class || inputType == Void.class ? null : inputType;
  }

  /**
   * This type converted into JSON will be used to create an example response.
   *
   * @return the output type or null if no specified
   */
  public final @Nullable Type getOutputType()
  {
    return outputType == null || outputType == Object.class || outputType == Void.class ? null : outputType;
  }
}
