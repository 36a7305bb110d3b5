/*
 * Serves an MCP endpoint as JSON-RPC over HTTP POST, exposing Web API operations and
 * plugin-provided tools to MCP clients. `service` parses each request and dispatches on the
 * JSON-RPC method. `initialize` creates a session id whose expiry is kept in a shared map with a
 * sliding 30-minute window. `tools/list` and `tools/call` need a live session; they merge
 * `McpToolProvider` plugins with tools generated from the Swagger document, giving each operation
 * a derived name and input schema. Operations run in-process by wrapping the incoming request and
 * capturing the response, and any temporary login context is restored in `finally` blocks.
 */
package com.inet.plugin.webapi.api.mcp;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigurationManager;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.NopHttpServletResponse;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIAccessProvider;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.server.WebApiServlet2;
import com.inet.plugin.webapi.server.annotation.ApiEndpointRegistry;
import com.inet.plugin.webapi.server.swagger.SwaggerDocumentProvider;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Minimal HTTP JSON-RPC MCP server backed by the Web API.
 */
@InternalApi
public class WebAPICoreMCPServlet implements PluginServlet {

  /**
   * Mount path returned by getPathSpec; requests to this servlet arrive under it.
   */
  public static final String PATH_SPEC = "/mcp";
  /**
   * Maps each issued MCP session id to its absolute expiry time in epoch milliseconds. It is
   * shared by every request served by this instance, so it uses a concurrent map. Entries are
   * added by initialize, removed by DELETE, purged when found expired, and pushed forward on each
   * successful lookup in isValidSession.
   */
  private final ConcurrentHashMap<String, Long> sessionExpiries = new ConcurrentHashMap<>();

  /**
   * Captures the name inside a pair of braces, e.g. "/pages/{id}/children" yields group(1) = "id".
   * resolvePath uses it to substitute arguments and addMissingPathParams uses it to find
   * undeclared placeholders.
   */
  private static final Pattern pathPlaceholderPattern = Pattern.compile("\\{([^}]+)\\}");
  /**
   * Lower-case Swagger operation keys checked under each path item, in insertion order. This
   * order, together with the sorted path order, fixes the order of operations handed to
   * buildCatalog and therefore which duplicate base name receives a numeric suffix.
   */
  private static final Set<String> httpMethods = new LinkedHashSet<>();
  private static WebAPICoreMCPServlet instance;
  /**
   * Allowed tool names from configuration. An empty set means no filtering. When it is non-empty,
   * provider tools are filtered by provider name, and Swagger operations are filtered by base name
   * when the catalog is built with the whitelist applied.
   */
  static Set<String> toolWhitelist;

  static {
    httpMethods.add("get");
    httpMethods.add("post");
    httpMethods.add("put");
    httpMethods.add("patch");
    httpMethods.add("delete");
    httpMethods.add("head");
    httpMethods.add("options");

    // Read once here, during class initialisation, before any instance exists.
    toolWhitelist = loadToolWhitelist();
  }



  /**
   * Return the shared MCP servlet instance. Synchronized so the (very unlikely)
   * concurrent first-call doesn't create two instances and split the per-session
   * state across them.
   *
   * @return the instance
   */
  public static synchronized WebAPICoreMCPServlet getInstance() {
    if (instance == null) {
      instance = new WebAPICoreMCPServlet();
    }
    return instance;
  }

  /**
   * Return all READ-ONLY (GET) Web API operations visible to the current user as MCP tool descriptors.
   * Uses the current request as context, or a credential-free background request if there is none.
   *
   * @return list of tool descriptors, one per GET operation
   * @throws IOException if the Swagger spec cannot be loaded
   */
  public @Nonnull List<Map<String, Object>> listGetOperationsForCurrentUser() throws IOException {
    HttpServletRequest request = currentRequest();
    // Passing false skips the configured tool whitelist, so in-process callers see every GET
    // operation that the visibility checks allow, whether or not its name is whitelisted. Only
    // getOperations is walked, so non-GET operations never appear here.
    OperationCatalog catalog = buildOperationCatalog(request, false);
    List<Map<String, Object>> tools = new ArrayList<>();
    for (OperationDescriptor operation : catalog.getOperations.values()) {
      tools.add(toolDescriptor(operation, false));
    }
    return tools;
  }

  /**
   * Describe a single GET operation (incl. its full input schema) for the current user.
   * Uses the current request as context, or a credential-free background request if there is none.
   *
   * @param operationName the operation/tool name (e.g. "pages__id__get")
   * @return the tool descriptor including inputSchema
   * @throws IOException if the Swagger spec cannot be loaded
   */
  public @Nonnull Map<String, Object> describeGetOperationForCurrentUser(
          @Nonnull String operationName) throws IOException {
    HttpServletRequest request = currentRequest();
    OperationCatalog catalog = buildOperationCatalog(request, false);
    // findOperation throws IllegalArgumentException for non-GET or unknown names, so only a GET
    // operation can be described.
    return toolDescriptor(findOperation(catalog, operationName), true);
  }

  /**
   * Invoke a single GET operation for the current user.
   * Uses the current request as context, or a credential-free background request if there is none.
   *
   * @param operationName the operation/tool name
   * @param arguments argument map (path/query/body values by parameter name)
   * @return a map with keys {@code status} (int), {@code contentType} (String) and {@code body} (parsed object)
   * @throws IOException if the Swagger spec cannot be loaded
   */
  public @Nonnull Map<String, Object> invokeGetOperationForCurrentUser(
          @Nonnull String operationName, @Nonnull Map<String, Object> arguments) throws IOException {
    HttpServletRequest request = currentRequest();
    OperationCatalog catalog = buildOperationCatalog(request, false);
    OperationDescriptor operation = findOperation(catalog, operationName);
    ToolInvocationResult result;
    try {
      // No bodyRequired check is made here as tools/call does, because only GET operations are
      // found and invokeOperation sends no body for GET.
      result = invokeOperation(request, operation, arguments);
    } catch (InvalidToolArgumentsException e) {
      // The checked private exception is turned into IllegalArgumentException so callers outside
      // this class only deal with a standard unchecked type; the message, e.g. "Missing required
      // path argument: id", is kept.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("status", result.status);
    response.put("contentType", result.contentType);
    response.put("body", result.body);
    return response;
  }

  /**
   * Build request used for GET operation execution on the running HTTP request or a proxy.
   */
  private @Nonnull HttpServletRequest currentRequest() {
    // When a real HTTP request is bound to the thread it is used as is, so its headers, including
    // any Authorization header, take part in login and visibility checks.
    HttpServletRequest current = SessionStore.getHttpServletRequest();
    if (current != null) {
      return current;
    }

    // Backing store for the proxy's attribute methods. It lives only as long as this proxy, so
    // attributes set by one invocation are visible to later calls on the same proxy object.
    Map<String, Object> attributes = new LinkedHashMap<>();
    // Dynamic proxy that answers a fixed description of a local GET request to "/api" with no
    // headers, parameters or body. Because getHeader falls through to the default branch and
    // returns null, hasBearerToken is false for it, so no token login takes place.
    return (HttpServletRequest) Proxy.newProxyInstance(
            HttpServletRequest.class.getClassLoader(),
            new Class<?>[]{HttpServletRequest.class},
            (proxy, method, args) -> {
              switch (method.getName()) {
                case "getMethod":
                  return "GET";
                case "getContextPath":
                  return "";
                case "getServletPath":
                  return "/api";
                case "getRequestURI":
                  return "/api";
                case "getRequestURL":
                  return new StringBuffer("http://localhost/api");
                case "getScheme":
                  return "http";
                case "getServerName":
                case "getLocalName":
                case "getRemoteHost":
                  return "localhost";
                case "getServerPort":
                case "getLocalPort":
                case "getRemotePort":
                  return 80;
                case "getProtocol":
                  return "HTTP/1.1";
                case "getCharacterEncoding":
                  return StandardCharsets.UTF_8.name();
                case "getLocale":
                  return Locale.getDefault();
                case "getLocales":
                  return Collections.enumeration(List.of(Locale.getDefault()));
                case "getHeaderNames":
                case "getHeaders":
                case "getParameterNames":
                  return Collections.emptyEnumeration();
                case "getParameterMap":
                  return Collections.emptyMap();
                case "getAttributeNames":
                  return Collections.enumeration(attributes.keySet());
                case "getAttribute":
                  // args[0] is the attribute name; a missing name yields null, as the servlet API
                  // expects.
                  return attributes.get(args[0]);
                case "setAttribute":
                  // String.valueOf keeps the map keyed by strings even if a caller passes a
                  // non-string name; a null name becomes the key "null".
                  attributes.put(String.valueOf(args[0]), args[1]);
                  return null;
                case "removeAttribute":
                  attributes.remove(args[0]);
                  return null;
                case "getInputStream":
                  return emptyInputStream();
                case "getReader":
                  return new BufferedReader(new StringReader(""));
                case "toString":
                  return "Credential-free background Web API request";
                case "hashCode":
                  // Identity-based hashCode and equals keep the proxy usable as a map key without
                  // calling into the handler recursively.
                  return System.identityHashCode(proxy);
                case "equals":
                  return proxy == args[0];
                default:
                  // Every other method returns the zero value of its return type, e.g.
                  // getContentLength gives 0, isSecure gives false, and getHeader or getSession
                  // give null.
                  return defaultValue(method.getReturnType());
              }
            });
  }

  /**
   * Stream that is finished from the start: read returns -1 at once and the read listener is
   * ignored because no data ever arrives.
   */
  private static @Nonnull ServletInputStream emptyInputStream() {
    return new ServletInputStream() {
      @Override
      public int read() {
        return -1;
      }

      @Override
      public boolean isFinished() {
        return true;
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setReadListener(ReadListener readListener) {
      }
    };
  }

  /**
   * A proxy handler that returns null for a primitive return type makes the proxy throw
   * NullPointerException, so primitives get their zero value. A one-element array of the primitive
   * type is created and its first element read: int gives 0, boolean gives false, char gives the
   * null character. void and all reference types give null.
   */
  private static @Nullable Object defaultValue(@Nonnull Class<?> type) {
    if (!type.isPrimitive() || type == void.class) {
      return null;
    }
    Object value = Array.newInstance(type, 1);
    return Array.get(value, 0);
  }

  /**
   * Looks in GET operations first. A name found only among non-GET operations produces a distinct
   * message, so callers can tell a filtered method apart from a name that does not exist or is not
   * visible to them.
   */
  private @Nonnull OperationDescriptor findOperation(@Nonnull OperationCatalog catalog,
                                                     @Nonnull String operationName) {
    OperationDescriptor descriptor = catalog.getOperations.get(operationName);
    if (descriptor != null) {
      return descriptor;
    }
    if (catalog.otherOperations.containsKey(operationName)) {
      throw new IllegalArgumentException("Only GET Web API operations are available.");
    }
    throw new IllegalArgumentException("Unknown or unavailable Web API operation: " + operationName);
  }

  /**
   * Builds the compact descriptor used by the public GET methods; the method is upper-cased, e.g.
   * "get" becomes "GET". The input schema is added only when a single operation is described,
   * which keeps listings small.
   */
  private @Nonnull Map<String, Object> toolDescriptor(@Nonnull OperationDescriptor operation,
                                                      boolean includeSchema) {
    Map<String, Object> tool = new LinkedHashMap<>();
    tool.put("name", operation.name);
    tool.put("method", operation.method.toUpperCase(Locale.ROOT));
    tool.put("path", operation.path);
    tool.put("description", operation.description);
    if (includeSchema) {
      tool.put("inputSchema", operation.inputSchema);
    }
    return tool;
  }
  @Override
  public @Nonnull String getPathSpec() {
    return PATH_SPEC;
  }

  @Override
  public void init(@Nonnull ServletConfig config) throws ServletException {
  }

  @Override
  public void destroy() {
  }

  /**
   * Convenience overload that leaves an already logged-in user untouched.
   */
  private void initLoginContext(@Nonnull HttpServletRequest request, @Nonnull String requestPath) {
    initLoginContext(request, requestPath, true);
  }

  /**
   * Runs a bearer-token login for the given API path so the token is checked against the path it
   * will actually call. With respectCurrentUser set, an existing current user wins and nothing
   * happens. Without an Authorization header starting with "Bearer " nothing happens either.
   * Callers that pass false clear the current user themselves first and restore it afterwards.
   */
  private void initLoginContext(@Nonnull HttpServletRequest request, @Nonnull String requestPath,
                                boolean respectCurrentUser) {
    if (respectCurrentUser && UserManager.getInstance().getCurrentUserAccountID() != null) {
      return;
    }
    if (!hasBearerToken(request)) {
      return;
    }
    // Builds the full API path, e.g. requestPath "/pages/7" becomes "/api/pages/7".
    String actualPath = "/api" + requestPath;
    String contextPath = request.getContextPath();
    String pathInfo = actualPath;
    // Strips the context path only if the API path begins with it. For context "" the path stays
    // "/api/pages/7"; for context "/app" the prefix does not match and the path is left as it is.
    if (contextPath != null && pathInfo.startsWith(contextPath)) {
      pathInfo = pathInfo.substring(contextPath.length());
    }
    String finalPath = pathInfo;
    // Presents the login code with the API path as servlet path, request URI and path info. All
    // other request data, including headers, comes from the wrapped request.
    HttpServletRequest fullPathRequest = new HttpServletRequestWrapper(request) {
      @Override
      public String getServletPath() {
        return actualPath;
      }

      @Override
      public String getRequestURI() {
        return contextPath + actualPath;
      }

      @Override
      public String getPathInfo() {
        return finalPath;
      }
    };
    // NopHttpServletResponse receives anything the login step writes, so nothing from it reaches
    // the MCP client's response.
    LoginManager.initHttpRequest(fullPathRequest, new NopHttpServletResponse());
  }

  private boolean hasBearerToken(@Nonnull HttpServletRequest request) {
    String authorization = request.getHeader("Authorization");
    // Case-insensitive prefix test over seven characters including the space: "bearer abc" and
    // "Bearer abc" match. "Bearer" alone is shorter than the region, so regionMatches returns
    // false.
    return authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7);
  }

  /**
   * Dispatches one MCP HTTP request. DELETE ends a session and GET is refused. POST bodies must be
   * a single JSON-RPC object, and its method selects initialize, notifications/initialized,
   * tools/list or tools/call. A null result means a notification and is answered with 202 and no
   * body.
   */
  @Override
  public void service(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response) throws IOException {
    String requestMethod = request.getMethod();
    if ("DELETE".equalsIgnoreCase(requestMethod)) {
      String sessionId = request.getHeader("Mcp-Session-Id");
      if (sessionId != null) {
        // Removing an unknown or absent id is harmless; the reply is 204 whether or not the
        // session existed.
        sessionExpiries.remove(sessionId);
      }
      response.setStatus(HttpServletResponse.SC_NO_CONTENT);
      return;
    }
    if ("GET".equalsIgnoreCase(requestMethod)) {
      // GET is answered with 405 and no body; this endpoint opens no server-to-client event
      // stream.
      response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      return;
    }
    if (!"POST".equalsIgnoreCase(requestMethod)) {
      // Other methods, e.g. PUT, get a JSON-RPC Invalid Request error (-32600) with a null id,
      // because the body is never read.
      writeJsonRpcError(response, null, -32600, "MCP endpoint requires POST requests.", null);
      return;
    }

    Object rpcPayload;
    try {
      // The whole body is parsed as generic JSON: objects become maps, arrays become lists. Any
      // parse failure is reported as a JSON-RPC Parse error (-32700), with the cleaned and
      // shortened exception message as error data.
      rpcPayload = new Json().fromJson(request.getInputStream(), Object.class);
    } catch (Exception e) {
      writeJsonRpcError(response, null, -32700, "Invalid JSON payload.", truncateMessage(e.getMessage()));
      return;
    }

    // A JSON array, i.e. a JSON-RPC batch, or a scalar is rejected here, since only single request
    // objects are handled.
    if (!(rpcPayload instanceof Map)) {
      writeJsonRpcError(response, null, -32600, "JSON-RPC request must be an object.", null);
      return;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> rpcRequest = (Map<String, Object>)rpcPayload;
    // hasId separates a missing "id" (a notification, which gets no response) from an explicit
    // "id": null; rpcId is null in both cases. Error replies use the id only when one was sent.
    Object rpcId = rpcRequest.get("id");
    boolean hasId = rpcRequest.containsKey("id");
    Object methodObject = rpcRequest.get("method");
    // The method must be a non-blank string; surrounding whitespace is trimmed later, so "
    // tools/list " still dispatches.
    if (!(methodObject instanceof String) || ((String)methodObject).trim().isEmpty()) {
      writeJsonRpcError(response, hasId ? rpcId : null, -32600, "JSON-RPC method is missing.", null);
      return;
    }

    // Absent params become an empty read-only map so the handlers can call get without null
    // checks.
    @SuppressWarnings("unchecked")
    Map<String, Object> rpcParams = rpcRequest.get("params") instanceof Map
            ? (Map<String, Object>)rpcRequest.get("params")
            : Collections.emptyMap();
    // params that are present but not an object, e.g. a list, give Invalid params (-32602) instead
    // of silently using the empty map.
    if (rpcRequest.containsKey("params") && !(rpcRequest.get("params") instanceof Map)) {
      writeJsonRpcError(response, hasId ? rpcId : null, -32602, "JSON-RPC params must be an object.", null);
      return;
    }

    String method = ((String)methodObject).trim();
    Map<String, Object> result;

    switch (method) {
      case "initialize":
        // Expired sessions are also removed when a lookup finds them; this purge clears those that
        // are never looked up again.
        purgeExpiredSessions();
        String sessionId = UUID.randomUUID().toString();
        // A random UUID session with expiry 1,800,000 ms, i.e. 30 minutes, from now.
        // isValidSession pushes it forward on each use.
        sessionExpiries.put(sessionId, System.currentTimeMillis() + 1800000L);
        result = initializeResponse(rpcId, hasId, rpcParams);
        if (result != null) {
          // The session header is sent only when a response body is produced, i.e. when the
          // initialize call carried an id.
          response.setHeader("Mcp-Session-Id", sessionId);
        }
        break;

      case "notifications/initialized":
        result = notificationResponse(rpcId, hasId);
        break;

      case "tools/list":
      case "tools/call":
        String sessionIdForRquest = request.getHeader("Mcp-Session-Id");
        if (!isValidSession(sessionIdForRquest)) {
          // A missing header gives HTTP 400, while an unknown or expired id gives 404. The error
          // is written directly and the method returns, so the session header echo below is
          // skipped.
          int status = sessionIdForRquest == null ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_NOT_FOUND;
          ResponseWriter.json(response, jsonRpcError(hasId ? rpcId : null, -32600, "A valid MCP session is required. Call initialize first.", null), status);
          return;
        }
        // The scope may be null, which try-with-resources allows by skipping close. When it is not
        // null, the provider's identity and its account scope stay open for the whole tool
        // handling and are closed afterwards, even if the handler throws.
        try (SessionScope sessionScope = openSessionScope(request)) {
          // A null filter means no session-level restriction; a set restricts both listing and
          // calling to the names it contains.
          Set<String> sessionToolFilter = sessionScope == null ? null : sessionScope.getToolNames();
          if ("tools/list".equals(method)) {
            result = toolsListResponse(request, rpcId, hasId, sessionToolFilter);
          }
          else {
            result = toolsCallResponse(request, rpcId, hasId, rpcParams, sessionToolFilter);
          }
        }
        break;

      default:
        // Unknown methods get Method not found (-32601), echoing the method name.
        result = jsonRpcError(hasId ? rpcId : null, -32601, "JSON-RPC method not supported: " + method, null);
        break;
    }

    if (result == null) {
      // Notifications, i.e. requests without an id, are acknowledged with 202 Accepted and an
      // empty body.
      response.setStatus(HttpServletResponse.SC_ACCEPTED);
      return;
    }
    String existingId = request.getHeader("Mcp-Session-Id");
    // A still-valid incoming session id is echoed back. This second isValidSession call extends
    // the expiry once more.
    if (existingId != null && isValidSession(existingId)) {
      response.setHeader("Mcp-Session-Id", existingId);
    }

    ResponseWriter.json(response, result);
  }

  /**
   * Opens the MCP session identity for a session-bearing tools/* request, or returns
   * null if the request carries an Authorization header, if a non-guest user is logged in,
   * or if no registered {@link com.inet.plugin.webapi.api.mcp.McpSessionIdentityProvider}
   * wants to provide one. The identity is closed when the returned {@link SessionScope} is closed.
   */
  private @Nullable SessionScope openSessionScope(@Nonnull HttpServletRequest request) {
    // Requests carrying any Authorization header authenticate through that header instead, so no
    // session identity is opened for them.
    if (request.getHeader("Authorization") != null) {
      return null;
    }
    UserAccount current = UserManager.getInstance().getCurrentUserAccount();
    if (current != null && current.getAccountType() != UserAccountType.Guest) {
      return null;
    }
    // The session header is present here because service checked it before opening the scope;
    // requireNonNull states that precondition.
    McpCallContext context = new McpCallContext(request, Objects.requireNonNull(request.getHeader("Mcp-Session-Id")));
    // Providers are tried in the order the plugin manager returns them, and the first one that
    // returns a non-null identity wins.
    for (McpSessionIdentityProvider provider : ServerPluginManager.getInstance().get(McpSessionIdentityProvider.class)) {
      McpSessionIdentity identity;
      try {
        identity = provider.open(context);
      } catch (RuntimeException | LinkageError e) {
        WebAPICoreServerPlugin.LOGGER.warn("MCP session identity could not be provided", e);
        continue;
      }
      if (identity != null) {
        // If creating the account scope or reading the tool names fails, the already opened
        // identity is closed before the exception propagates, so it is not left open with no
        // owner.
        try {
          return new SessionScope(identity, UserAccountScope.create(identity.getAccountID()), provider.getToolNames());
        } catch (RuntimeException e) {
          identity.close();
          throw e;
        }
      }
    }
    return null;
  }

  /**
   * Sliding-expiry check. Example: stored expiry T and now = T - 1 gives true and a new expiry of
   * now + 30 minutes; now = T + 1 removes the entry and gives false. now == T still counts as
   * valid because the test is strictly greater.
   */
  private boolean isValidSession(@Nullable String sessionId) {
    if (sessionId == null) {
      return false;
    }
    Long expiry = sessionExpiries.get(sessionId);
    if (expiry == null) {
      return false;
    }
    long now = System.currentTimeMillis();
    if (now > expiry) {
      sessionExpiries.remove(sessionId);
      return false;
    }
    // replace with the expected old value skips the update if another thread changed the entry
    // meanwhile; the session still counts as valid for this call.
    sessionExpiries.replace(sessionId, expiry, now + 1800000L);
    return true;
  }

  private void purgeExpiredSessions() {
    long now = System.currentTimeMillis();
    // Drops every session whose expiry lies in the past, using one timestamp for the whole pass.
    sessionExpiries.entrySet().removeIf(entry -> now > entry.getValue());
  }

  /**
   * Handle the MCP initialize request.
   *
   * @param id the JSON-RPC id
   * @param hasId whether an id was provided
   * @param params the request params
   * @return the JSON-RPC response or null for notifications
   */
  private Map<String, Object> initializeResponse(Object id, boolean hasId, Map<String, Object> params) {
    // An initialize without an id is treated as a notification: service still creates the session,
    // but no response or session header is sent.
    if (!hasId) {
      return null;
    }

    // Fixed default protocol version, used when the client asks for none.
    String protocolVersion = "2025-03-26";
    Object requestedProtocol = params.get("protocolVersion");
    // A non-blank requested version is echoed back trimmed, without checking whether it is one
    // this server knows.
    if (requestedProtocol instanceof String && !((String)requestedProtocol).trim().isEmpty()) {
      protocolVersion = ((String)requestedProtocol).trim();
    }

    Map<String, Object> result = new LinkedHashMap<>();
    result.put("protocolVersion", protocolVersion);

    Map<String, Object> capabilities = new LinkedHashMap<>();
    Map<String, Object> tools = new LinkedHashMap<>();
    // listChanged false tells clients the server sends no notifications when the tool list
    // changes.
    tools.put("listChanged", Boolean.FALSE);
    capabilities.put("tools", tools);
    result.put("capabilities", capabilities);

    Map<String, Object> serverInfo = new LinkedHashMap<>();
    serverInfo.put("name", "webapi.core");
    serverInfo.put("title", ApplicationDescription.get().getApplicationName() + " Web API MCP");
    serverInfo.put("version", ApplicationDescription.get().getVersion().toString());
    result.put("serverInfo", serverInfo);

    return jsonRpcResult(id, result);
  }

  /**
   * Handle so-called notifications that require no response.
   *
   * @param id the JSON-RPC id
   * @param hasId whether an id was provided
   * @return the JSON-RPC response or null
   */
  private @Nullable Map<String, Object> notificationResponse(Object id, boolean hasId) {
    if (!hasId) {
      return null;
    }
    // A notification-type method sent with an id still gets a result, an empty object, so JSON-RPC
    // clients waiting on that id are answered.
    return jsonRpcResult(id, Collections.emptyMap());
  }

  /**
   * Return the list of tools from the tool providers and the Swagger specification.
   *
   * @param request current request
   * @param id JSON-RPC id
   * @param hasId whether an id was provided
   * @param sessionToolFilter tool names valid for the current authenticated session, or null for no session-level filtering
   * @return the JSON-RPC response or null for notifications
   */
  private @Nullable Map<String, Object> toolsListResponse(HttpServletRequest request, Object id, boolean hasId, @Nullable Set<String> sessionToolFilter) {
    OperationCatalog catalog;
    try {
      // The catalog is loaded before the id check, so a failure is reported even for a
      // notification; in that case the error carries a null id.
      catalog = loadSwaggerSpec(request);
    } catch (Exception e) {
      return jsonRpcError(hasId ? id : null, -32600, "Could not generate tool list from swagger.json.", truncateMessage(e.getMessage()));
    }

    if (!hasId) {
      return null;
    }

    List<Map<String, Object>> tools = new ArrayList<>();
    // Records every available provider name before the session filter is applied. A provider tool
    // thus hides a Swagger tool of the same name even when the session filter hides the provider
    // tool itself.
    Set<String> providerToolNames = new LinkedHashSet<>();

    // Add tools from McpToolProviders
    for (McpToolProvider provider : availableToolProviders(request)) {
      providerToolNames.add(provider.getName());
      if (isAllowedTool(provider.getName(), sessionToolFilter)) {
        tools.add(toolDescriptor(provider));
      }
    }

    // Add REST API tools from swagger.json
    for (Map<String, Object> tool : catalog.tools) {
      // Don't duplicate tools already provided by providers
      if (!providerToolNames.contains(tool.get("name")) && isAllowedTool(tool.get("name"), sessionToolFilter)) {
        tools.add(tool);
      }
    }

    Map<String, Object> result = new LinkedHashMap<>();
    result.put("tools", tools);
    return jsonRpcResult(id, result);
  }

  /**
   * Collect the {@link McpToolProvider}s that are available for the current request.
   * {@link McpToolProvider#isAvailable(McpCallContext)} is asked inside the same login
   * context as {@link McpToolProvider#call(Map, McpCallContext)} so the visibility set
   * matches what the request would actually be allowed to invoke. Providers that throw
   * from their availability check are logged and excluded — a broken provider must not
   * break the whole tool list.
   */
  private @Nonnull List<McpToolProvider> availableToolProviders(@Nonnull HttpServletRequest request) {
    McpCallContext context = new McpCallContext(request, Objects.requireNonNull(request.getHeader("Mcp-Session-Id")));
    List<McpToolProvider> result = new ArrayList<>();
    for (McpToolProvider provider : ServerPluginManager.getInstance().get(McpToolProvider.class)) {
      // A non-empty configured whitelist keeps only providers whose name it lists; an empty set
      // keeps all.
      if (toolWhitelist != null && !toolWhitelist.isEmpty() && !toolWhitelist.contains(provider.getName())) {
        continue;
      }
      try {
        // Availability is asked under the same authentication setup as the real call, via
        // callWithAuthentication.
        if (callWithAuthentication(request, provider, () -> provider.isAvailable(context))) {
          result.add(provider);
        }
      } catch (Exception e) {
        WebAPICoreServerPlugin.LOGGER.warn("MCP tool availability check failed: " + provider.getName(), e);
      }
    }
    return result;
  }

  /**
   * Set up the authentication context before calling a tool provider,
   * analogous to {@link #invokeOperation(HttpServletRequest, OperationDescriptor, Map)}.
   * If the request carries a Bearer token, the current user context is temporarily
   * cleared so {@link LoginManager#initHttpRequest} can authenticate as the token user.
   */
  private <T> T callWithAuthentication(@Nonnull HttpServletRequest request,
                                       @Nonnull McpToolProvider provider,
                                       @Nonnull Callable<T> callable) throws Exception {
    // A login switch happens only when the provider names an authentication path and the request
    // carries a bearer token; otherwise the callable runs in the current context.
    String authPath = provider.getAuthenticationPath();
    if (authPath != null && hasBearerToken(request)) {
      UserManager userManager = UserManager.getInstance();
      GUID currentUserId = userManager.getCurrentUserAccountID();
      LoginProcessor previousLoginProcessor = LoginProcessor.getCurrent();
      try {
        // Clearing the current user and login processor lets initLoginContext, with
        // respectCurrentUser false, log in as the token user for authPath.
        userManager.setCurrentUserAccountID(null);
        LoginProcessor.setCurrent(null);
        initLoginContext(request, authPath, false);
        return callable.call();
      } finally {
        // The previous user and login processor are restored whether the call returns or throws,
        // so the token user does not stay attached to the thread.
        userManager.setCurrentUserAccountID(currentUserId);
        LoginProcessor.setCurrent(previousLoginProcessor);
      }
    }
    return callable.call();
  }

  /**
   * Create a tool descriptor for a McpToolProvider (MCP Protocol format).
   *
   * @param provider the tool provider
   * @return tool descriptor with name, description, inputSchema, annotations, and _meta
   */
  private @Nonnull Map<String, Object> toolDescriptor(@Nonnull McpToolProvider provider) {
    Map<String, Object> tool = new LinkedHashMap<>();
    tool.put("name", provider.getName());
    tool.put("description", provider.getDescription());
    tool.put("inputSchema", provider.getInputSchema());

    // Add annotations for security hints
    Map<String, Object> annotations = new LinkedHashMap<>();
    // Behaviour hints come directly from the provider's flags.
    annotations.put("readOnlyHint", provider.isReadOnly());
    annotations.put("destructiveHint", provider.isDestructive());
    annotations.put("openWorldHint", provider.isOpenWorld());
    tool.put("annotations", annotations);

    // Add _meta for provider-specific metadata
    Map<String, Object> meta = provider.getMeta();
    if (!meta.isEmpty()) {
      tool.put("_meta", meta);
    }
    return tool;
  }

  /**
   * Execute a single tool provider. Returns the result or null If client doesn't want a response (notification).
   * Internal error details are logged-only, only sanitized messages go to the caller.
   *
   * @param provider the tool provider
   * @param request the HTTP request
   * @param id JSON-RPC id
   * @param hasId whether an id was provided
   * @param arguments the tool arguments
   * @return the JSON-RPC response or null for notifications
   */
  private @Nullable Map<String, Object> toolCallResponse(@Nonnull McpToolProvider provider, @Nonnull HttpServletRequest request, Object id, boolean hasId, @Nonnull Map<String, Object> arguments) {
    McpCallContext context = new McpCallContext(request, Objects.requireNonNull(request.getHeader("Mcp-Session-Id")));
    McpToolResult result;
    try {
      // The provider runs under the same login switch used for its availability check.
      result = callWithAuthentication(request, provider, () -> provider.call(arguments, context));
    } catch (IllegalArgumentException invalidArgumentsException) {
      return jsonRpcError(hasId ? id : null, -32602, Objects.toString(invalidArgumentsException.getMessage(), "Invalid tool arguments."), null);
    } catch (Exception e) {
      // Log internally for debugging, don't expose to client
      WebAPICoreServerPlugin.LOGGER.warn("MCP tool execution error: " + provider.getName(), e);
      // Other failures do not become JSON-RPC errors: they yield a tool result flagged as error
      // with a generic text, while the details go only to the log.
      result = McpToolResult.error("Tool execution failed (internal error)");
    }

    // The tool has already run for a notification; only the response is dropped.
    if (!hasId) {
      return null;
    }
    return toolResultResponse(id, result.text(), result.structuredContent(), result.error());
  }

  /**
   * Build a tool result response in MCP Protocol format.
   *
   * @param id JSON-RPC id
   * @param summary the summary text content
   * @param structuredContent optional structured data (can be null)
   * @param isError whether this result represents an error
   * @return the JSON-RPC response
   */
  private @Nonnull Map<String, Object> toolResultResponse(Object id, String summary, @Nullable Object structuredContent, boolean isError) {
    // MCP result shape: one text item in "content", optional "structuredContent", and "isError"
    // only when true. Example: summary "HTTP 200", no structured data and no error give
    // {"content":[{"type":"text","text":"HTTP 200"}]}.
    Map<String, Object> result = new LinkedHashMap<>();

    // content array with text content
    List<Map<String, Object>> content = new ArrayList<>();
    Map<String, Object> textContent = new LinkedHashMap<>();
    textContent.put("type", "text");
    textContent.put("text", summary);
    content.add(textContent);
    result.put("content", content);

    // Add structuredContent if provided
    if (structuredContent != null) {
      result.put("structuredContent", structuredContent);
    }
    if (isError) {
      result.put("isError", Boolean.TRUE);
    }

    return jsonRpcResult(id, result);
  }

  /**
   * Handle a tools/call request.
   *
   * @param request current request
   * @param id JSON-RPC id
   * @param hasId whether an id was provided
   * @param params the request params
   * @param sessionToolFilter tool names valid for the current authenticated session, or null for no session-level filtering
   * @return the JSON-RPC response or null for notifications
   */
  @SuppressWarnings("unchecked")
  private @Nullable Map<String, Object> toolsCallResponse(HttpServletRequest request, Object id, boolean hasId,
                                               Map<String, Object> params, @Nullable Set<String> sessionToolFilter) {
    // String.valueOf is used, so a numeric name such as 5 is looked up as "5".
    String toolName = stringOrNull(params.get("name"));
    if (toolName == null || toolName.isEmpty()) {
      return jsonRpcError(hasId ? id : null, -32602, "tools/call requires a tool name.", null);
    }
    // The session filter is applied before any routing, so a filtered name is reported as unknown
    // exactly like a name that does not exist.
    if (!isAllowedTool(toolName, sessionToolFilter)) {
      return jsonRpcError(hasId ? id : null, -32602, "Unknown tool: " + toolName, null);
    }

    // Absent arguments become an empty map; a present non-object value is rejected just below.
    Map<String, Object> arguments = params.get("arguments") instanceof Map
            ? (Map<String, Object>)params.get("arguments")
            : Collections.emptyMap();
    if (params.containsKey("arguments") && !(params.get("arguments") instanceof Map)) {
      return jsonRpcError(hasId ? id : null, -32602, "tools/call arguments must be an object.", null);
    }

    // Route to McpToolProvider when the tool is provided via an extension
    for (McpToolProvider provider : availableToolProviders(request)) {
      if (provider.getName().equals(toolName)) {
        return toolCallResponse(provider, request, id, hasId, arguments);
      }
    }

    OperationCatalog catalog;
    try {
      catalog = loadSwaggerSpec(request);
    } catch (Exception e) {
      return jsonRpcError(hasId ? id : null, -32600, "Could not load tool catalog.", truncateMessage(e.getMessage()));
    }

    // Unlike the public GET-only methods, tools/call also runs non-GET operations from the
    // whitelisted catalog.
    OperationDescriptor operation = catalog.getOperations.get(toolName);
    if (operation == null) {
      operation = catalog.otherOperations.get(toolName);
    }
    if (operation == null) {
      return jsonRpcError(hasId ? id : null, -32602, "Unknown tool: " + toolName, null);
    }

    // Validate required body parameter before invocation
    if (operation.bodyRequired && arguments.get("body") == null) {
      return jsonRpcError(hasId ? id : null, -32602, "Missing required argument: body", null);
    }

    ToolInvocationResult toolInvocationResult;
    try {
      toolInvocationResult = invokeOperation(request, operation, arguments);
    } catch (InvalidToolArgumentsException e) {
      // Missing path or query arguments become Invalid params (-32602) with the specific message,
      // e.g. "Missing required query argument: limit".
      return jsonRpcError(hasId ? id : null, -32602, e.getMessage(), null);
    } catch (Exception e) {
      // Unexpected failures become Invalid Request (-32600) with a shortened message as error
      // data.
      return jsonRpcError(hasId ? id : null, -32600, "Tool invocation failed.", truncateMessage(e.getMessage()));
    }

    // As with provider tools, the operation has already run for a notification; only the response
    // is dropped.
    if (!hasId) {
      return null;
    }
    // Status, content type and parsed body are returned as structured data next to the text
    // summary.
    Map<String, Object> structuredContent = new LinkedHashMap<>();
    structuredContent.put("status", toolInvocationResult.status);
    structuredContent.put("contentType", toolInvocationResult.contentType);
    structuredContent.put("body", toolInvocationResult.body);
    return toolResultResponse(id, toolInvocationResult.text, structuredContent, toolInvocationResult.error);
  }

  /**
   * Invoke the actual internal Web API in-process.
   *
   * @param request current request
   * @param operation operation descriptor
   * @param arguments tool arguments
   * @return the invocation result
   */
  private ToolInvocationResult invokeOperation(HttpServletRequest request, OperationDescriptor operation, Map<String, Object> arguments) throws IOException, InvalidToolArgumentsException {
    // Path and query arguments are resolved before any login, so a missing required argument is
    // rejected without running a token login.
    String path = resolvePath(operation, arguments);
    Map<String, String[]> queryParameters = buildQueryParameters(operation, arguments);

    // Initialize the login context after path is determined
    // This allows auto-login with bearer token from copied HTTP headers
    initLoginContext(request, path);
    String method = operation.method.toUpperCase(Locale.ROOT);
    byte[] body = null;
    // Only methods other than GET and DELETE carry a body, serialized as UTF-8 JSON from the
    // "body" argument.
    if (!"GET".equals(method) && !"DELETE".equals(method)) {
      Object bodyObject = arguments.get("body");
      if (bodyObject != null) {
        body = new Json().toJson(bodyObject).getBytes(StandardCharsets.UTF_8);
      }
    }
    ToolRequestWrapper internalRequest = new ToolRequestWrapper(request, method, path, queryParameters, body);
    CapturingResponse internalResponse = new CapturingResponse();

    // Execute regardless status
    // Never propagate exceptions back to JSON-RPC client
    Throwable executionThrowable = null;
    // Throwable, not just Exception, is caught so that any failure inside the Web API is turned
    // into a tool result instead of escaping to the JSON-RPC layer.
    try {
      WebApiServlet2.getInstance().service(internalRequest, internalResponse);
    }
    catch (Throwable e) {
      executionThrowable = e;
    }

    String responseText = internalResponse.toText();
    int status = internalResponse.getStatus();

    // A failure after a success status has been set still counts as failed. Example: the handler
    // sets 200 and then throws, so the status reported becomes 500.
    if (status < 400 && executionThrowable != null) {
      status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }
    Object parsedBody = parseBody(responseText, internalResponse.getContentType());
    // When the response body is empty but something was thrown, the shortened exception message
    // stands in as the body.
    if (parsedBody == null && executionThrowable != null) {
      parsedBody = truncateMessage(executionThrowable.getMessage());
    }

    if (status < 400 && executionThrowable == null) {
      String text = "HTTP " + status;
      // A success text is the raw response text, or "HTTP <status>" such as "HTTP 204" when the
      // body is blank.
      if (responseText != null && !responseText.trim().isEmpty()) {
        text = responseText;
      }
      return new ToolInvocationResult(false, status, internalResponse.getContentType(), parsedBody, text);
    }

    // Generic error messages - internal details go to log only
    String errorText = "Tool execution failed with HTTP " + status;
    if (executionThrowable != null) {
      // Log internally, don't expose to client
      WebAPICoreServerPlugin.LOGGER.warn("MCP tool execution error", executionThrowable);
      errorText = errorText + " (internal error)";
    }
    if (responseText != null && !responseText.trim().isEmpty()) {
      errorText = errorText + " (body: " + truncateMessage(responseText) + ")";
    }
    return new ToolInvocationResult(true, status, internalResponse.getContentType(), parsedBody, errorText);
  }

  /**
   * Substitutes URL-encoded argument values for the path placeholders. URLEncoder encodes "/" as
   * "%2F", so a value cannot add path segments. An optional placeholder with no value is removed
   * and the doubled slashes collapsed, e.g. "/a/{x}/b" without x becomes "/a//b" and then "/a/b".
   */
  private String resolvePath(OperationDescriptor operation, Map<String, Object> arguments) throws InvalidToolArgumentsException {
    Matcher matcher = pathPlaceholderPattern.matcher(operation.path);
    StringBuffer buffer = new StringBuffer();
    while (matcher.find()) {
      String placeholder = matcher.group(1);
      Object value = arguments.get(placeholder);
      if (value == null) {
        if (isRequiredPathParameter(operation, placeholder)) {
          throw new InvalidToolArgumentsException("Missing required path argument: " + placeholder);
        }
        matcher.appendReplacement(buffer, "");
        continue;
      }
      // quoteReplacement stops "$" and "\" in the replacement from being read as group references.
      matcher.appendReplacement(buffer, Matcher.quoteReplacement(urlEncode(value)));
    }
    matcher.appendTail(buffer);
    return buffer.toString().replaceAll("/{2,}", "/");
  }

  /**
   * A placeholder with no matching path parameter descriptor is treated as required.
   */
  private boolean isRequiredPathParameter(OperationDescriptor operation, String name) {
    for (ParameterDescriptor parameter : operation.parameters) {
      if (name.equals(parameter.name) && "path".equalsIgnoreCase(parameter.location)) {
        return parameter.required;
      }
    }
    return true;
  }

  /**
   * Builds query parameters only from descriptors located in "query". Arrays and collections
   * expand to several values, e.g. [1, 2] gives limit=1&limit=2. An empty list is an error for a
   * required parameter and is simply omitted for an optional one.
   */
  private Map<String, String[]> buildQueryParameters(OperationDescriptor operation, Map<String, Object> arguments) throws InvalidToolArgumentsException {
    Map<String, String[]> queryParameters = new LinkedHashMap<>();
    for (ParameterDescriptor parameter : operation.parameters) {
      if (!"query".equalsIgnoreCase(parameter.location)) {
        continue;
      }
      Object value = arguments.get(parameter.name);
      if (value == null) {
        if (parameter.required) {
          throw new InvalidToolArgumentsException("Missing required query argument: " + parameter.name);
        }
        continue;
      }
      String[] values = toStringArray(value);
      if (values.length == 0 && parameter.required) {
        throw new InvalidToolArgumentsException("Missing required query argument: " + parameter.name);
      }
      if (values.length > 0) {
        queryParameters.put(parameter.name, values);
      }
    }
    return queryParameters;
  }

  /**
   * Reads a comma-separated list, splitting on commas with surrounding whitespace, e.g. "a, b,c"
   * gives {a, b, c}. A missing or blank setting gives an empty set, meaning no whitelist.
   */
  private static Set<String> loadToolWhitelist() {
    try {
      String whitelist = ConfigurationManager.getInstance().getCurrent().get("webapi.mcp.tool.whitelist");
      if (whitelist == null || whitelist.trim().isEmpty()) {
        return Collections.emptySet();
      }
      return new LinkedHashSet<>(Arrays.asList(whitelist.split("\\s*,\\s*")));
    }
    catch (Exception e) {
      WebAPICoreServerPlugin.LOGGER.warn("Failed to load MCP tool whitelist, blocking all tools", e);
      // On failure a set holding one empty string is returned. Being non-empty it switches
      // filtering on, and it matches no non-empty tool or operation name.
      return Collections.singleton("");
    }
  }

  /**
   * Catalog as seen by tools/list and tools/call, i.e. with the configured whitelist applied.
   */
  private OperationCatalog loadSwaggerSpec(HttpServletRequest request) throws IOException {
    return buildOperationCatalog(request, true);
  }

  /**
   * Turns the Swagger document into operation descriptors for every visible path and supported
   * method, then names and groups them in buildCatalog. The document is fetched anew on each call,
   * so results follow the current user and current endpoints.
   */
  private OperationCatalog buildOperationCatalog(HttpServletRequest request, boolean applyToolWhitelist) throws IOException {
    Map<String, Object> swagger = loadSwaggerDocument(request);
    Map<String, Object> schemas = nestedMap(swagger, "components", "schemas");
    Map<String, Object> paths = swagger.get("paths") instanceof Map
            ? (Map<String, Object>)swagger.get("paths")
            : Collections.emptyMap();
    List<OperationDescriptor> operations = new ArrayList<>();
    // Paths are walked in sorted order so that names, and any numeric suffixes, are the same on
    // every call.
    for (String path : new TreeSet<>(paths.keySet())) {
      Object pathValue = paths.get(path);
      if (!(pathValue instanceof Map)) {
        continue;
      }
      if (!isPathVisible(request, path)) {
        continue;
      }
      @SuppressWarnings("unchecked")
      Map<String, Object> pathItem = (Map<String, Object>)pathValue;
      // Path-level parameters act as defaults that the operation's own parameters may override in
      // mergeParameters.
      List<ParameterDescriptor> pathParameters = parseParameters(pathItem.get("parameters"));
      for (String method : httpMethods) {
        Object operationValue = pathItem.get(method);
        if (!(operationValue instanceof Map)) {
          continue;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> operationItem = (Map<String, Object>)operationValue;

        // Skip swagger endpoints that require multipart/form-data request bodies
        if (hasMultipartBody(operationItem)) {
          continue;
        }

        OperationDescriptor operation = createOperation(path, method, pathParameters, operationItem);
        // The whitelist is matched against the base name before suffixing, so a listed base name
        // admits all of its numbered duplicates.
        if (applyToolWhitelist && toolWhitelist != null && !toolWhitelist.isEmpty()
                && !toolWhitelist.contains(operation.baseName)) {
          continue;
        }
        // Inline $ref before the schema becomes visible via tools/list to any client.
        resolveRefs(operation.inputSchema, schemas, 0);
        operations.add(operation);
      }
    }
    return buildCatalog(operations);
  }

  /**
   * Check whether an operation requires multipart/form-data request body.
   * Such operations are skipped when building the catalog.
   *
   * @param operationMap the operation from swagger.json
   * @return true if the operation has a multipart/form-data requestBody
   */
  private boolean hasMultipartBody(Map<String, Object> operationMap) {
    Object requestBody = operationMap.get("requestBody");
    if (!(requestBody instanceof Map)) {
      return false;
    }
    Object content = ((Map<?, ?>)requestBody).get("content");
    if (!(content instanceof Map)) {
      return false;
    }
    // Check if content contains multipart/form-data media type
    return ((Map<?, ?>)content).keySet().stream()
            .map(String::valueOf)
            .anyMatch(mediaType -> mediaType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data"));
  }

  /**
   * Check whether the current requester can see and call the given swagger path. Extension endpoints go through the
   * same WebAPIAccessProvider gate as normal HTTP calls.
   */
  private boolean isPathVisible(@Nonnull HttpServletRequest request, @Nonnull String requestPath) {
    // With a bearer token, visibility is judged under a login as the token user for that path.
    // Without one, it is judged in the current user context.
    if (hasBearerToken(request)) {
      return isPathVisibleToGuest(request, requestPath);
    }
    return isExtensionPathAccessible(request, requestPath);
  }

  /**
   * Check Swagger path visibility with the same login/security-context setup used by MCP tool execution. The path is
   * not visible if no user gets logged in for it.
   */
  private boolean isPathVisibleToGuest(@Nonnull HttpServletRequest request, @Nonnull String requestPath) {
    UserManager userManager = UserManager.getInstance();
    GUID currentUserId = userManager.getCurrentUserAccountID();
    LoginProcessor previousLoginProcessor = LoginProcessor.getCurrent();
    try {
      userManager.setCurrentUserAccountID(null);
      LoginProcessor.setCurrent(null);

      initLoginContext(request, requestPath, false);
      // If the token login for this path leaves no current user, the path is hidden.
      if (userManager.getCurrentUserAccountID() == null) {
        return false;
      }
      return isExtensionPathAccessible(request, requestPath);
    } finally {
      userManager.setCurrentUserAccountID(currentUserId);
      LoginProcessor.setCurrent(previousLoginProcessor);
    }
  }

  private boolean isExtensionPathAccessible(@Nonnull HttpServletRequest request, @Nonnull String requestPath) {
    ApiEndpointRegistry registry = ApiEndpointRegistry.getInstance();
    // Contexts owned by the endpoint registry are decided by the registry alone.
    if (registry.ownsContext(requestPath)) {
      return registry.isPathAvailable(requestPath);
    }

    // Tokens are lower-cased; the first names the Web API extension and the rest form its
    // sub-path.
    List<String> tokens = PathTokenizer.convertPathToTokens(requestPath).stream()
      .map(segment -> segment.toLowerCase(Locale.ROOT))
      .collect(Collectors.toList());
    if (tokens.isEmpty()) {
      return false;
    }
    WebAPIExtension extension;
    try {
      extension = ServerPluginManager.getInstance().getSingleInstanceByName(WebAPIExtension.class, tokens.get(0), false);
    } catch (IllegalStateException e) {
      return false;
    }
    List<String> subPath = tokens.subList(1, tokens.size());
    // A GET request on the Swagger path itself, placeholders included, stands in for the real call
    // during the access check.
    ToolRequestWrapper extensionRequest = new ToolRequestWrapper(request, "GET", requestPath, Collections.emptyMap());
    WebAPIAccessProvider provider = accessProviderFor(extension, extensionRequest, subPath);
    try {
      return provider.isAccessToExtensionGranted(extension, extensionRequest, new NopHttpServletResponse(), subPath);
    } catch (RuntimeException e) {
      return false;
    }
  }

  private @Nonnull WebAPIAccessProvider accessProviderFor(@Nonnull WebAPIExtension extension,
                                                          @Nonnull HttpServletRequest request,
                                                          @Nonnull List<String> subPath) {
    WebAPIAccessProvider provider = extension.getWebAPIAccessProvider(request, subPath);
    // Only when the extension returns the default access provider can a request attribute name
    // another provider. A failed lookup or a non-string attribute leaves the default in place.
    if (provider.equals(WebApiServlet2.defaultAccessProvider)) {
      try {
        String providerName = (String)request.getAttribute("webapi-access-provider");
        if (providerName != null) {
          provider = ServerPluginManager.getInstance().getSingleInstanceByName(WebAPIAccessProvider.class, providerName, false);
        }
      } catch (IllegalStateException | ClassCastException e) {
      }
    }
    return provider;
  }

  @SuppressWarnings("unchecked")
  private static @Nonnull Map<String, Object> nestedMap(@Nonnull Map<String, Object> root, @Nonnull String key1,
                                                        @Nonnull String key2) {
    // Missing or non-map levels give a read-only empty map, so callers may read from it but must
    // not write to it.
    Object level1 = root.get(key1);
    if (!(level1 instanceof Map)) {
      return Collections.emptyMap();
    }
    Object level2 = ((Map<String, Object>)level1).get(key2);
    return level2 instanceof Map ? (Map<String, Object>)level2 : Collections.emptyMap();
  }

  /**
   * Recursively inline {@code $ref} entries in an operation's input schema so the schema sent in
   * {@code tools/list} contains no {@code $ref}.
   *
   * @param schema the fragment to resolve in-place
   * @param allSchemas the map of available schemas (usually components.schemas)
   * @param depth current recursion depth (guard against circular refs)
   */
  @SuppressWarnings("unchecked")
  private static void resolveRefs(Map<String, Object> schema, Map<String, Object> allSchemas, int depth) {
    // The depth limit ends self-referencing schemas: past depth 10 the remaining "$ref" entries
    // stay as they are.
    if (schema == null || depth > 10) {
      return;
    }
    // Iterates over a copy of the key set while entries of this map are replaced.
    for (String key : new ArrayList<>(schema.keySet())) {
      Object value = schema.get(key);
      if (value instanceof Map) {
        Map<String, Object> map = (Map<String, Object>) value;
        Object ref = map.get("$ref");
        if (ref instanceof String) {
          // Example: a property {"$ref":"#/components/schemas/Page"} is replaced by a copy of
          // Page, whose own references are then resolved one level deeper.
          Map<String, Object> resolved = resolveSchemaRef((String) ref, allSchemas);
          if (resolved != null) {
            schema.put(key, resolved);
            resolveRefs(resolved, allSchemas, depth + 1);
          } else {
            // A reference that cannot be resolved, e.g. one outside components/schemas, is
            // replaced by a generic object type.
            map.remove("$ref");
            map.put("type", "object");
          }
        } else {
          resolveRefs(map, allSchemas, depth + 1);
        }
      } else if (value instanceof List) {
        // Lists such as oneOf or anyOf are handled element by element.
        resolveRefsInList((List<Object>) value, allSchemas, depth + 1);
      }
    }
  }

  /**
   * Recursively resolve {@code $ref} entries inside a list (e.g. {@code oneOf}, {@code anyOf}).
   */
  @SuppressWarnings("unchecked")
  private static void resolveRefsInList(List<Object> list, Map<String, Object> allSchemas, int depth) {
    // Unlike the map case, an unresolvable "$ref" inside a list is left as it is.
    if (depth > 10) {
      return;
    }
    for (int i = 0; i < list.size(); i++) {
      Object item = list.get(i);
      if (item instanceof Map) {
        Map<String, Object> map = (Map<String, Object>) item;
        Object ref = map.get("$ref");
        if (ref instanceof String) {
          Map<String, Object> resolved = resolveSchemaRef((String) ref, allSchemas);
          if (resolved != null) {
            // The resolved copy replaces the list element at the same index, so element order is
            // kept.
            list.set(i, resolved);
            resolveRefs(resolved, allSchemas, depth + 1);
          }
        } else {
          resolveRefs(map, allSchemas, depth + 1);
        }
      }
    }
  }

  /**
   * Resolve a {@code $ref} string (e.g. {@code #/components/schemas/FileRestObject}).
   * Returns a deep copy so callers can safely mutate the schema.
   */
  @SuppressWarnings("unchecked")
  private static @Nullable Map<String, Object> resolveSchemaRef(String ref, Map<String, Object> allSchemas) {
    // Only local component references are handled, e.g. "#/components/schemas/FileRestObject"
    // gives name "FileRestObject"; any other form returns null.
    String prefix = "#/components/schemas/";
    if (!ref.startsWith(prefix)) {
      return null;
    }
    String name = ref.substring(prefix.length());
    Object schema = allSchemas.get(name);
    if (!(schema instanceof Map)) {
      return null;
    }
    // The copy lets the caller replace nested references without altering the shared components
    // map used by other operations.
    return copyMap((Map<String, Object>) schema);
  }

  /**
   * Deep-copy a map so it can be safely mutated.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> copyMap(Map<String, Object> source) {
    // Maps and lists are copied recursively; all other values, such as strings, numbers and
    // booleans, are carried over as they are.
    Map<String, Object> result = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : source.entrySet()) {
      Object value = entry.getValue();
      if (value instanceof Map) {
        result.put(entry.getKey(), copyMap((Map<String, Object>) value));
      } else if (value instanceof List) {
        result.put(entry.getKey(), copyList((List<Object>) value));
      } else {
        result.put(entry.getKey(), value);
      }
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static List<Object> copyList(List<Object> source) {
    List<Object> result = new ArrayList<>(source.size());
    for (Object item : source) {
      if (item instanceof Map) {
        result.add(copyMap((Map<String, Object>) item));
      } else if (item instanceof List) {
        result.add(copyList((List<Object>) item));
      } else {
        result.add(item);
      }
    }
    return result;
  }

  /**
   * Assigns final unique names and sorts operations into GET and other lookups while building the
   * tool descriptors. Example: two operations with base name "a_b__get", from paths "/a-b" and
   * "/a_b", become "a_b__get" and "a_b__get__2" in catalog order.
   */
  private OperationCatalog buildCatalog(List<OperationDescriptor> operations) {
    OperationCatalog catalog = new OperationCatalog();
    Map<String, Integer> counters = new HashMap<>();
    for (OperationDescriptor operation : operations) {
      int counter = counters.getOrDefault(operation.baseName, 0) + 1;
      counters.put(operation.baseName, counter);
      String finalName = operation.baseName;
      if (counter > 1) {
        finalName = operation.baseName + "__" + counter;
      }
      operation.name = finalName;
      boolean get = "get".equalsIgnoreCase(operation.method);
      // Only DELETE is marked destructive, only GET read-only, and no generated operation is
      // marked open-world.
      boolean destructive = "delete".equalsIgnoreCase(operation.method);
      // Always populate the catalog data lookups (getOperations/otherOperations)
      if (get) {
        catalog.getOperations.put(operation.name, operation);
      } else {
        catalog.otherOperations.put(operation.name, operation);
      }

      Map<String, Object> tool = new LinkedHashMap<>();
      tool.put("name", operation.name);
      tool.put("description", operation.description);
      // The descriptor shares the same inputSchema map as the operation descriptor.
      tool.put("inputSchema", operation.inputSchema);
      Map<String, Object> annotations = new LinkedHashMap<>();
      annotations.put("readOnlyHint", get);
      annotations.put("destructiveHint", destructive);
      annotations.put("openWorldHint", Boolean.FALSE);
      tool.put("annotations", annotations);
      catalog.tools.add(tool);
    }
    return catalog;
  }

  /**
   * Builds one descriptor from a Swagger operation: base name, description, merged parameters,
   * then the input schema. The description falls back from summary to description to method and
   * path, e.g. "GET /pages/{id}".
   */
  private OperationDescriptor createOperation(String path, String method, List<ParameterDescriptor> pathParameters, Map<String, Object> operationMap) {
    OperationDescriptor operation = new OperationDescriptor();
    operation.baseName = buildOperationName(path, method);
    operation.method = method;
    operation.path = path;
    String summary = stringOrNull(operationMap.get("summary"));
    String description = stringOrNull(operationMap.get("description"));
    operation.description = firstNonBlank(summary, description, method.toUpperCase(Locale.ROOT) + " " + path);
    operation.parameters = mergeParameters(pathParameters, parseParameters(operationMap.get("parameters")));
    addMissingPathParams(operation.parameters, path);
    Map<String, Object> bodySchema = extractJsonBodySchema(operationMap);
    boolean bodyRequired = isBodyRequired(operationMap);
    operation.bodyRequired = bodyRequired;
    operation.inputSchema = buildInputSchema(operation.parameters, bodySchema, bodyRequired);
    return operation;
  }

  /**
   * Parameters are keyed by name and location. An operation-level parameter replaces a path-level
   * one with the same key, and the replacement keeps the earlier position.
   */
  private List<ParameterDescriptor> mergeParameters(List<ParameterDescriptor> defaults, List<ParameterDescriptor> overrides) {
    Map<String, ParameterDescriptor> map = new LinkedHashMap<>();
    for (ParameterDescriptor parameter : defaults) {
      map.put(parameter.key(), parameter);
    }
    for (ParameterDescriptor parameter : overrides) {
      map.put(parameter.key(), parameter);
    }
    return new ArrayList<>(map.values());
  }

  /**
   * Placeholders with no declared path parameter become required string parameters. Example:
   * "/users/{uid}" with no declaration adds a required "uid" of type string.
   */
  private void addMissingPathParams(List<ParameterDescriptor> parameters, String path) {
    Set<String> names = new LinkedHashSet<>();
    for (ParameterDescriptor parameter : parameters) {
      if ("path".equalsIgnoreCase(parameter.location)) {
        names.add(parameter.name);
      }
    }
    Matcher matcher = pathPlaceholderPattern.matcher(path);
    while (matcher.find()) {
      String name = matcher.group(1);
      if (names.contains(name)) {
        continue;
      }
      ParameterDescriptor parameter = new ParameterDescriptor();
      parameter.name = name;
      parameter.location = "path";
      parameter.required = true;
      parameter.schema = stringSchema();
      parameters.add(parameter);
      names.add(name);
    }
  }

  /**
   * Builds the JSON schema for tool arguments from path and query parameters plus an optional
   * "body"; header and cookie parameters are left out. Example: path id, optional query limit and
   * a required body give properties id, limit and body, with required [id, body]. Unknown argument
   * names are refused through additionalProperties false.
   */
  private Map<String, Object> buildInputSchema(List<ParameterDescriptor> parameters, @Nullable Map<String, Object> bodySchema, boolean bodyRequired) {
    Map<String, Object> schema = new LinkedHashMap<>();
    schema.put("type", "object");
    Map<String, Object> properties = new LinkedHashMap<>();
    List<String> required = new ArrayList<>();
    for (ParameterDescriptor parameter : parameters) {
      if (!"path".equalsIgnoreCase(parameter.location) && !"query".equalsIgnoreCase(parameter.location)) {
        continue;
      }
      Map<String, Object> parameterSchema = parameter.schema == null
              ? stringSchema()
              : new LinkedHashMap<>(parameter.schema);
      if (parameter.description != null && !parameter.description.isEmpty() && !parameterSchema.containsKey("description")) {
        parameterSchema.put("description", parameter.description);
      }
      properties.put(parameter.name, parameterSchema);
      if (parameter.required) {
        required.add(parameter.name);
      }
    }
    if (bodySchema != null) {
      properties.put("body", bodySchema);
      if (bodyRequired) {
        required.add("body");
      }
    }
    schema.put("properties", properties);
    if (!required.isEmpty()) {
      schema.put("required", required);
    }
    // Reject unknown properties
    schema.put("additionalProperties", Boolean.FALSE);
    return schema;
  }

  /**
   * Return true if the OpenAPI operation declares its request body as required.
   *
   * @param operationMap the raw operation map
   * @return true if the Swagger body is marked required
   */
  @SuppressWarnings("unchecked")
  private boolean isBodyRequired(Map<String, Object> operationMap) {
    // Only a literal JSON true counts as required; a missing value or the string "true" does not.
    if (!(operationMap.get("requestBody") instanceof Map)) {
      return false;
    }
    Map<String, Object> requestBody = (Map<String, Object>)operationMap.get("requestBody");
    Object required = requestBody.get("required");
    return Boolean.TRUE.equals(required);
  }

  /**
   * Extract a JSON schema for supported request bodies.
   *
   * @param operationMap raw operation map
   * @return JSON schema or null when no supported body exists
   */
  @SuppressWarnings("unchecked")
  private @Nullable Map<String, Object> extractJsonBodySchema(Map<String, Object> operationMap) {
    // Returns a copy of the schema of the first media type starting with "application/json", e.g.
    // "application/json; charset=utf-8". Returns null when the body has none, so the tool gets no
    // body argument.
    if (!(operationMap.get("requestBody") instanceof Map)) {
      return null;
    }
    Map<String, Object> requestBody = (Map<String, Object>)operationMap.get("requestBody");
    if (!(requestBody.get("content") instanceof Map)) {
      return null;
    }
    Map<String, Object> content = (Map<String, Object>)requestBody.get("content");
    for (String mediaType : content.keySet()) {
      if (mediaType == null || !mediaType.toLowerCase(Locale.ROOT).startsWith("application/json")) {
        continue;
      }
      Object mediaTypeMap = content.get(mediaType);
      if (mediaTypeMap instanceof Map && ((Map<?, ?>)mediaTypeMap).get("schema") instanceof Map) {
        return new LinkedHashMap<>((Map<String, Object>)((Map<?, ?>)mediaTypeMap).get("schema"));
      }
    }
    return null;
  }

  /**
   * Skips entries that are not objects or lack "name" or "in". "required" counts only as a JSON
   * true, and a missing schema defaults to a string schema.
   */
  private List<ParameterDescriptor> parseParameters(Object parametersObject) {
    if (!(parametersObject instanceof List)) {
      return Collections.emptyList();
    }
    List<ParameterDescriptor> parameters = new ArrayList<>();
    for (Object parameterObject : (List<?>)parametersObject) {
      if (!(parameterObject instanceof Map)) {
        continue;
      }
      @SuppressWarnings("unchecked")
      Map<String, Object> parameterMap = (Map<String, Object>)parameterObject;
      String name = stringOrNull(parameterMap.get("name"));
      String location = stringOrNull(parameterMap.get("in"));
      if (name == null || location == null) {
        continue;
      }
      ParameterDescriptor parameter = new ParameterDescriptor();
      parameter.name = name;
      parameter.location = location;
      parameter.required = Boolean.TRUE.equals(parameterMap.get("required"));
      parameter.description = stringOrNull(parameterMap.get("description"));
      if (parameterMap.get("schema") instanceof Map) {
        parameter.schema = new LinkedHashMap<>((Map<String, Object>)parameterMap.get("schema"));
      } else {
        parameter.schema = stringSchema();
      }
      parameters.add(parameter);
    }
    return parameters;
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> loadSwaggerDocument(HttpServletRequest request) throws IOException {
    // The main document is always loaded. The per-context documents of the endpoint registry are
    // merged in only for bearer-token requests, each under a login as the token user for that
    // context.
    Map<String, Object> swagger = fetchSwagger(request, "/swagger.json");
    if (!hasBearerToken(request)) {
      return swagger;
    }
    // Contexts are merged in sorted order, so when several define the same path or schema the
    // later name consistently wins.
    for (String context : new TreeSet<>(ApiEndpointRegistry.getInstance().getContexts())) {
      Map<String, Object> contextSwagger = loadContextSwaggerDocument(request, context);
      if (contextSwagger != null) {
        mergeSwaggerDocs(swagger, contextSwagger);
      }
    }
    return swagger;
  }

  /**
   * Fetches one context's Swagger document under a token login. No login result, or any failure,
   * returns null so that this context is simply left out; the previous login state is restored in
   * every case.
   */
  private @Nullable Map<String, Object> loadContextSwaggerDocument(@Nonnull HttpServletRequest request,
                                                                  @Nonnull String context) {
    UserManager userManager = UserManager.getInstance();
    GUID currentUserId = userManager.getCurrentUserAccountID();
    LoginProcessor previousLoginProcessor = LoginProcessor.getCurrent();
    String requestPath = '/' + context + "/swagger.json";
    try {
      userManager.setCurrentUserAccountID(null);
      LoginProcessor.setCurrent(null);
      initLoginContext(request, requestPath, false);
      if (userManager.getCurrentUserAccountID() == null) {
        return null;
      }
      return fetchSwagger(request, requestPath);
    } catch (IOException | RuntimeException e) {
      return null;
    } finally {
      userManager.setCurrentUserAccountID(currentUserId);
      LoginProcessor.setCurrent(previousLoginProcessor);
    }
  }

  @SuppressWarnings("unchecked")
  private void mergeSwaggerDocs(@Nonnull Map<String, Object> target, @Nonnull Map<String, Object> source) {
    // putAll lets the source overwrite target entries with the same key, for paths as well as
    // component schemas.
    mergeSection(target, source, "paths");
    if (nestedMap(source, "components", "schemas").isEmpty()) {
      return;
    }
    Object targetComponents = target.get("components");
    if (!(targetComponents instanceof Map)) {
      // A components section is created when missing; the source's components section is a map
      // here because its schemas were found non-empty above.
      targetComponents = new LinkedHashMap<String, Object>();
      target.put("components", targetComponents);
    }
    mergeSection((Map<String, Object>)targetComponents, (Map<String, Object>)source.get("components"), "schemas");
  }

  @SuppressWarnings("unchecked")
  private void mergeSection(@Nonnull Map<String, Object> target, @Nonnull Map<String, Object> source,
                            @Nonnull String name) {
    // A section that is missing from the source or not a map leaves the target unchanged.
    Object sourceValue = source.get(name);
    if (!(sourceValue instanceof Map)) {
      return;
    }
    Object targetValue = target.get(name);
    Map<String, Object> targetMap;
    if (targetValue instanceof Map) {
      targetMap = (Map<String, Object>)targetValue;
    } else {
      targetMap = new LinkedHashMap<>();
      target.put(name, targetMap);
    }
    targetMap.putAll((Map<? extends String, ?>)sourceValue);
  }

  /**
   * Fetches a Swagger document in-process through the document provider, using a GET wrapper for
   * the given path and a capturing response. Error statuses of 400 or higher, empty bodies and
   * non-object JSON each become an IOException, which callers report as a catalog failure.
   */
  private Map<String, Object> fetchSwagger(@Nonnull HttpServletRequest request, @Nonnull String path)
          throws IOException {
    ToolRequestWrapper internalRequest = new ToolRequestWrapper(request, "GET", path, Collections.emptyMap());
    CapturingResponse internalResponse = new CapturingResponse();
    SwaggerDocumentProvider.getInstance().service(internalRequest, internalResponse);
    if (internalResponse.getStatus() >= 400) {
      throw new IOException("Swagger endpoint failed with status " + internalResponse.getStatus());
    }
    String responseText = internalResponse.toText();
    if (responseText == null || responseText.trim().isEmpty()) {
      throw new IOException("Swagger endpoint returned an empty response.");
    }
    Object payload = new Json().fromJson(responseText, Object.class);
    if (!(payload instanceof Map)) {
      throw new IOException("Swagger response is not a JSON object.");
    }
    @SuppressWarnings("unchecked")
    Map<String, Object> swagger = (Map<String, Object>)payload;
    return swagger;
  }

  /**
   * Builds the base tool name from the path segments and the method. Example:
   * "/pages/{id}/children" with "get" gives "pages__id__children__get". A segment that normalizes
   * to nothing becomes "item".
   */
  private String buildOperationName(String path, String method) {
    List<String> segments = new ArrayList<>();
    for (String segment : path.split("/")) {
      if (segment == null || segment.isEmpty()) {
        continue;
      }
      String normalized = normalizeSegment(segment);
      if (normalized.isEmpty()) {
        normalized = "item";
      }
      segments.add(normalized);
    }
    segments.add(normalizeSegment(method));
    return String.join("__", segments);
  }

  /**
   * Lower-cases the segment, strips one pair of enclosing braces, turns runs of other characters
   * into a single underscore and trims underscores at both ends. Example: "{Page-ID}" gives
   * "page_id", and "v1.2" gives "v1_2".
   */
  private String normalizeSegment(String segment) {
    String value = segment.trim().toLowerCase(Locale.ROOT);
    if (value.startsWith("{") && value.endsWith("}") && value.length() > 2) {
      value = value.substring(1, value.length() - 1);
    }
    value = value.replaceAll("[^a-z0-9]+", "_");
    value = value.replaceAll("_+", "_");
    value = value.replaceAll("^_+", "");
    value = value.replaceAll("_+$", "");
    return value;
  }

  /**
   * Null elements become empty strings. Example: List.of(1, 2) gives ["1", "2"], and "x" gives
   * ["x"].
   */
  private String[] toStringArray(Object value) {
    if (value == null) {
      return new String[0];
    }
    if (value.getClass().isArray()) {
      int length = Array.getLength(value);
      String[] values = new String[length];
      for (int i = 0; i < length; i++) {
        Object item = Array.get(value, i);
        values[i] = item == null ? "" : String.valueOf(item);
      }
      return values;
    }
    if (value instanceof Collection) {
      String[] values = new String[((Collection<?>)value).size()];
      int i = 0;
      for (Object item : (Collection<?>)value) {
        values[i++] = item == null ? "" : String.valueOf(item);
      }
      return values;
    }
    return new String[]{String.valueOf(value)};
  }

  /**
   * A blank body gives null. A JSON content type is parsed into maps and lists, falling back to
   * the raw text if parsing fails; other content types keep the text.
   */
  private @Nullable Object parseBody(@Nullable String text, @Nullable String contentType) {
    if (text == null || text.trim().isEmpty()) {
      return null;
    }
    if (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("json")) {
      try {
        return new Json().fromJson(text, Object.class);
      } catch (Exception ignore) {
        return text;
      }
    }
    return text;
  }

  private String urlEncode(Object value) {
    try {
      // Form encoding turns a space into "+", which is then changed to "%20" for use in paths. A
      // literal "+" has already become "%2B", so only spaces are affected.
      return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8.name()).replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      return String.valueOf(value);
    }
  }

  private Map<String, Object> jsonRpcResult(Object id, Object result) {
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("jsonrpc", "2.0");
    response.put("id", id);
    response.put("result", result);
    return response;
  }

  /**
   * Standard JSON-RPC error envelope; "data" is left out when null.
   */
  private Map<String, Object> jsonRpcError(Object id, int code, String message, @Nullable Object data) {
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("jsonrpc", "2.0");
    response.put("id", id);
    Map<String, Object> error = new LinkedHashMap<>();
    error.put("code", code);
    error.put("message", message);
    if (data != null) {
      error.put("data", data);
    }
    response.put("error", error);
    return response;
  }

  private void writeJsonRpcError(HttpServletResponse response, Object id, int code, String message, @Nullable Object data) throws IOException {
    ResponseWriter.json(response, jsonRpcError(id, code, message, data));
  }

  /**
   * Returns the first non-blank value unchanged, not trimmed, or an empty string when all are
   * blank.
   */
  private String firstNonBlank(String... values) {
    for (String value : values) {
      if (value != null && !value.trim().isEmpty()) {
        return value;
      }
    }
    return "";
  }

  private @Nullable String stringOrNull(@Nullable Object value) {
    // Converts any non-null value, e.g. 5 gives "5" and true gives "true".
    return value == null ? null : String.valueOf(value);
  }

  /**
   * Truncate an error message before exposing it to the MCP client to keep it short and avoid leaking long stack-traces
   * or paths.
   */
  private @Nullable String truncateMessage(@Nullable String message) {
    if (message == null) {
      return null;
    }
    // Runs of whitespace, including line breaks, become single spaces. Text longer than 800
    // characters is cut to 800 with "..." appended, for 803 in total.
    String safe = message.replaceAll("\\s+", " ").trim();
    if (safe.length() <= 800) {
      return safe;
    }
    return safe.substring(0, 800) + "...";
  }

  private Map<String, Object> stringSchema() {
    // A new map on each call, so callers may add to it freely.
    Map<String, Object> schema = new LinkedHashMap<>();
    schema.put("type", "string");
    return schema;
  }

  /**
   * Result of one catalog build. GET operations and all others are kept apart under their final
   * names, while tools holds descriptors for all of them in catalog order.
   */
  private static class OperationCatalog {
    private final Map<String, OperationDescriptor> getOperations = new LinkedHashMap<>();
    private final Map<String, OperationDescriptor> otherOperations = new LinkedHashMap<>();
    private final List<Map<String, Object>> tools = new ArrayList<>();
  }

  /**
   * Mutable holder filled by createOperation. name is set later by buildCatalog, while baseName is
   * the unsuffixed name used by the whitelist.
   */
  private static class OperationDescriptor {
    private String name;
    private String baseName;
    private String method;
    private String path;
    private String description;
    private List<ParameterDescriptor> parameters = Collections.emptyList();
    private Map<String, Object> inputSchema = Collections.emptyMap();
    private boolean bodyRequired;
  }

  private static class ParameterDescriptor {
    private String name;
    private String location;
    private boolean required;
    private String description;
    private Map<String, Object> schema;

    /**
     * Merge key such as "id:path", so parameters of the same name in different locations stay
     * distinct.
     */
    private String key() {
      return Objects.toString(name, "") + ':' + Objects.toString(location, "");
    }
  }

  /**
   * Outcome of one in-process call: the error flag, HTTP status, content type, parsed body and the
   * text summary sent back to the client.
   */
  private record ToolInvocationResult(boolean error, int status, String contentType, Object body, String text) {
  }

  /**
   * Per-request MCP session identity: keeps the {@link McpSessionIdentity} and a {@link UserAccountScope}
   * for its account open while the request is handled. Closing closes the scope first, then the identity,
   * even if closing the scope throws.
   */
  private record SessionScope(@Nonnull McpSessionIdentity identity, @Nonnull UserAccountScope scope,
                              @Nullable Set<String> toolNames) implements AutoCloseable {
    
    @Override
    public void close() {
      try {
        scope.close();
      } finally {
        try {
          identity.close();
        } catch (RuntimeException | LinkageError e) {
          WebAPICoreServerPlugin.LOGGER.warn("MCP session identity could not be closed", e);
        }
      }
    }

    /** @return the MCP tool names allowed for this session, or null for no filter */
    public @Nullable Set<String> getToolNames() {
      return toolNames;
    }
  }

  /**
   * A null filter allows every name; otherwise the name must be contained in the set.
   */
  private static boolean isAllowedTool(@Nullable Object toolName, @Nullable Set<String> sessionToolFilter) {
    return sessionToolFilter == null || sessionToolFilter.contains(toolName);
  }

  /**
   * Checked exception for missing required path or query arguments; its message is passed to the
   * client as Invalid params.
   */
  private static class InvalidToolArgumentsException extends Exception {
    private InvalidToolArgumentsException(String message) {
      super(message);
    }
  }

  /**
   * Request seen by the in-process Web API. It replaces method, path, query parameters and
   * optionally the body, while headers, including Authorization, and all other data still come
   * from the wrapped request. The path is reported as path info below a fixed servlet path of
   * "/api".
   */
  private static class ToolRequestWrapper extends HttpServletRequestWrapper {
    private final String method;
    private final String path;
    private final Map<String, String[]> parameters;
    private final String queryString;
    private final byte[] body;

    private ToolRequestWrapper(HttpServletRequest request, String method, String path,
                               Map<String, String[]> parameters) {
      this(request, method, path, parameters, null);
    }

    private ToolRequestWrapper(HttpServletRequest request, String method, String path,
                               Map<String, String[]> parameters, byte[] body) {
      super(request);
      this.method = method;
      this.path = path;
      // The parameters are copied and the query string is computed once, so later changes to the
      // caller's map have no effect.
      this.parameters = new LinkedHashMap<>(parameters);
      this.queryString = buildQueryString(this.parameters);
      this.body = body;
    }

    @Override
    public String getMethod() {
      return method;
    }

    @Override
    public String getContentType() {
      // JSON content type and length are reported only when a body was supplied; otherwise the
      // wrapped request's values apply.
      return body != null ? "application/json" : super.getContentType();
    }

    @Override
    public int getContentLength() {
      return body != null ? body.length : super.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
      return body != null ? body.length : super.getContentLengthLong();
    }

    @Override
    public ServletInputStream getInputStream() {
      if (body == null) {
        try {
          return super.getInputStream();
        } catch (IOException e) {
          // This override declares no checked exception, so an IOException from the wrapped
          // request is rethrown unchecked.
          throw new RuntimeException(e);
        }
      }
      // Each call creates a fresh stream over the body bytes, starting at the first byte.
      ByteArrayInputStream in = new ByteArrayInputStream(body);
      return new ServletInputStream() {
        @Override
        public int read() {
          return in.read();
        }

        @Override
        public boolean isFinished() {
          return in.available() == 0;
        }

        @Override
        public boolean isReady() {
          return true;
        }

        @Override
        public void setReadListener(ReadListener readListener) {
        }
      };
    }

    @Override
    public BufferedReader getReader() {
      // Reads the same body as getInputStream, decoded as UTF-8.
      return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }

    @Override
    public String getServletPath() {
      return "/api";
    }

    @Override
    public String getPathInfo() {
      return path;
    }

    @Override
    public String getRequestURI() {
      // Example: context "/app" and path "/pages/7" give "/app/api/pages/7".
      return getContextPath() + getServletPath() + (path == null ? "" : path);
    }

    @Override
    public StringBuffer getRequestURL() {
      StringBuffer url = new StringBuffer();
      url.append(getScheme()).append("://").append(getServerName());
      if (getServerPort() > 0 && getServerPort() != 80 && getServerPort() != 443) {
        url.append(':').append(getServerPort());
      }
      url.append(getRequestURI());
      return url;
    }

    @Override
    public String getQueryString() {
      return queryString;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
      return Collections.unmodifiableMap(parameters);
    }

    @Override
    public String getParameter(String name) {
      String[] values = parameters.get(name);
      // Returns the first value, or null when the name is absent or has no values.
      return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
      return parameters.get(name);
    }

    @Override
    public Enumeration<String> getParameterNames() {
      return Collections.enumeration(parameters.keySet());
    }

    /**
     * Example: {"a": ["1", "x y"]} gives "a=1&a=x%20y". A name with no values is written on its
     * own, and an empty map gives null rather than "".
     */
    private static @Nullable String buildQueryString(Map<String, String[]> parameters) {
      if (parameters.isEmpty()) {
        return null;
      }
      StringBuilder builder = new StringBuilder();
      boolean first = true;
      for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
        String name = encodeComponent(entry.getKey());
        String[] values = entry.getValue();
        if (values == null || values.length == 0) {
          if (!first) {
            builder.append('&');
          }
          builder.append(name);
          first = false;
          continue;
        }
        for (String value : values) {
          if (!first) {
            builder.append('&');
          }
          builder.append(name).append('=').append(encodeComponent(value == null ? "" : value));
          first = false;
        }
      }
      return builder.toString();
    }

    /**
     * Same encoding rule as urlEncode: form encoding with "+" turned back into "%20".
     */
    private static String encodeComponent(String value) {
      try {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
      } catch (UnsupportedEncodingException e) {
        return value;
      }
    }
  }

  /**
   * Response that records the status, content type and headers and keeps the body in memory for
   * the MCP layer. It wraps NopHttpServletResponse, so calls it does not override reach a response
   * whose output goes nowhere. The status starts at 200.
   */
  private static class CapturingResponse extends HttpServletResponseWrapper {
    private int status = HttpServletResponse.SC_OK;
    private String contentType;
    private String characterEncoding = StandardCharsets.UTF_8.name();
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final Map<String, List<String>> headers = new LinkedHashMap<>();
    private PrintWriter writer;

    private CapturingResponse() {
      super(new NopHttpServletResponse());
    }

    @Override
    public void setStatus(int sc) {
      this.status = sc;
    }

    @Override
    public int getStatus() {
      return status;
    }

    /**
     * sendError records the status and flushes the writer; nothing is committed and any message is
     * dropped.
     */
    @Override
    public void sendError(int sc) throws IOException {
      this.status = sc;
      flushBuffer();
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
      this.status = sc;
      flushBuffer();
    }

    @Override
    public void setContentType(String type) {
      this.contentType = type;
      // The content type is also kept as a header so that getHeader("Content-Type") finds it.
      setHeader("Content-Type", type);
    }

    @Override
    public String getContentType() {
      return contentType;
    }

    @Override
    public void setCharacterEncoding(String charset) {
      this.characterEncoding = charset;
    }

    @Override
    public String getCharacterEncoding() {
      return characterEncoding;
    }

    @Override
    public ServletOutputStream getOutputStream() {
      // Bytes from the output stream and text from the writer end up in the same buffer.
      return new ServletOutputStream() {
        @Override
        public void write(int b) throws IOException {
          buffer.write(b);
        }

        @Override
        public boolean isReady() {
          return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
        }
      };
    }

    @Override
    public PrintWriter getWriter() {
      if (writer == null) {
        // One writer is created lazily and reused, encoding text as UTF-8 into the buffer.
        writer = new PrintWriter(new OutputStreamWriter(buffer, StandardCharsets.UTF_8));
      }
      return writer;
    }

    @Override
    public void flushBuffer() throws IOException {
      if (writer != null) {
        writer.flush();
      }
    }

    @Override
    public void setHeader(String name, String value) {
      // setHeader replaces all earlier values of the header, while addHeader appends to them.
      List<String> list = new ArrayList<>();
      list.add(value);
      headers.put(name, list);
    }

    @Override
    public void addHeader(String name, String value) {
      headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    @Override
    public String getHeader(String name) {
      List<String> list = headers.get(name);
      return list == null || list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Collection<String> getHeaders(String name) {
      List<String> list = headers.get(name);
      return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    @Override
    public Collection<String> getHeaderNames() {
      return Collections.unmodifiableSet(headers.keySet());
    }

    /**
     * Flushes pending writer output, then decodes the buffer as UTF-8; the recorded character
     * encoding is not used here.
     */
    private String toText() {
      if (writer != null) {
        writer.flush();
      }
      return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
