/*
 * Routes every request under "/api" to web API extensions and their request handlers, answering
 * with JSON, generated API docs, Swagger documents or help pages. service() checks vetoes, then
 * hands Swagger requests and annotation-registered contexts to their own providers, and passes
 * everything else to dispatchRequest(). dispatchRequest() takes the first path token as the
 * extension name, picks an access provider, checks access and resolves the handler from the
 * remaining tokens with resolveHandler(). It then reports the outcome through callbacks, so
 * canHandleRequest() can reuse the same routing as a dry run against a no-op response. The lazily
 * created singleton, the injected help page patcher and the static defaultAccessProvider are
 * shared by all requests.
 */
package com.inet.plugin.webapi.server;

import com.inet.authentication.base.LoginManager;
import com.inet.error.BaseErrorCode;
import com.inet.help.api.HelpPageContentPatcher;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.NopHttpServletResponse;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.persistence.MaintenanceMode;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIAccessProvider;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.plugin.webapi.api.interfaces.TokenFromParentHandler;
import com.inet.plugin.webapi.api.interfaces.TypedPathToken;
import com.inet.plugin.webapi.server.annotation.ApiAnnotationDispatcher;
import com.inet.plugin.webapi.server.annotation.ApiEndpointRegistry;
import com.inet.plugin.webapi.server.data.APIInformation;
import com.inet.plugin.webapi.server.data.APIInformationList;
import com.inet.plugin.webapi.server.interfaces.HandlerConsumer;
import com.inet.plugin.webapi.server.interfaces.PreviewModeRequest;
import com.inet.plugin.webapi.server.interfaces.ThrowingFunction;
import com.inet.plugin.webapi.server.interfaces.ThrowingRunnable;
import com.inet.plugin.webapi.server.swagger.SwaggerDocumentProvider;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.usersandgroups.api.user.UserAccountScope;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WebApiServlet2 implements PluginServlet {

  /**
   * Created on the first getInstance() call and kept for all later calls.
   */
  private static WebApiServlet2 instance;

  /**
   * Stays null until setHelpPageContentPatcher() is called; while it is null,
   * getPatchedHelpContent() returns null, so help pages fall back to the generated message in
   * resolveHelpContent().
   */
  private HelpPageContentPatcher helpPageContentPatcher;

  private WebApiServlet2() {
  }

  /**
   * @return the single instance
   */
  public static WebApiServlet2 getInstance() {
    if (instance == null) {
      instance = new WebApiServlet2();
    }
    return instance;
  }

  /**
   * Sets the HelpPageContentPatcher
   *
   * @param helpPageContentPatcher the HelpPageContentPatcher, must not be null
   */
  public void setHelpPageContentPatcher( HelpPageContentPatcher helpPageContentPatcher ) {
    if( helpPageContentPatcher == null ) {
      throw new IllegalArgumentException( "help page content patcher must not be null" );
    }
    this.helpPageContentPatcher = helpPageContentPatcher;
  }

  @Override
  @Nonnull
  public String getPathSpec() {
    return "/api";
  }

  @Override
  public void init( @Nonnull  ServletConfig config ) throws ServletException {
  }

  @Override
  public void destroy() {

  }

  /**
   * Decides whether this servlet should answer the request, and does so without writing to the
   * real response. Any request with a "method" parameter is refused. Annotation-registered
   * contexts are accepted for application requests and swagger.json requests. Otherwise the answer
   * starts as isAppRequest, and a dry run of dispatchRequest() asks the resolved handler whether
   * it needs this servlet.
   */
  public boolean canHandleRequest( HttpServletRequest request, boolean resolveHandler ) {

    String methodParameter = request.getParameter( "method" );
    if( methodParameter != null ) {
      return false;
    }

    boolean isAppRequest = LoginManager.isApplicationRequest( request );
    String pathInfo = request.getPathInfo();
    if( ApiEndpointRegistry.getInstance().ownsContext( pathInfo ) ) {
      return isAppRequest || isSwaggerRequest( request );
    }

    // When called from resolveHelpContent() with resolveHandler true, a non-application request is
    // refused at once instead of probing the handlers.
    if( !isAppRequest && resolveHandler ) {
      return false;
    }

    // A one-element array lets the lambda below change the result, because a lambda may capture
    // only effectively final locals.
    final Boolean[] answer = new Boolean[]{isAppRequest};
    try {

      final PreviewModeRequest composedPreviewRequest = new PreviewModeRequest( request );
      HttpServletResponse responseStub = new NopHttpServletResponse();
      // Dry run of the dispatch: authentication is not required, an empty path and the extension
      // info block change nothing, and writes go to a NopHttpServletResponse. Only the handler
      // callback can switch the answer to true.
      dispatchRequest( composedPreviewRequest, responseStub, false, () -> {
          // ignore empty path
        }, ( e ) -> true, ( baseHandler, target, pathTokens, authentication ) -> {
          // already decided to handle the request
          if( answer[0] ) {
            return;
          }

          if( TokenFromParentHandler.class.isAssignableFrom( baseHandler.getClass() ) ) {
            answer[0] = TokenFromParentHandler.class.cast( baseHandler ).coreServletHasToHandleRequest(
                composedPreviewRequest, target, pathTokens );
          } else {
            answer[0] = baseHandler.coreServletHasToHandleRequest( composedPreviewRequest, pathTokens );
          }
        }, false );
    } catch( Throwable ex ) {
      // ignore
    }
    // Exceptions thrown during the dry run, such as AccessDeniedException or an unavailable
    // extension, leave the answer at its starting value.
    return answer[0];
  }

  /**
   * Walks the same path as dispatchRequest(), but uses findHandler(), which resolves no targets,
   * and returns the authentication flag of the extension (for its root path) or of the matched
   * handler. An annotation-registered context, an empty path, an unknown extension, a missing
   * handler or any exception gives false.
   */
  public boolean isAllowedWithoutAuthentication( @Nonnull HttpServletRequest request ) {
    try {

      String pathInfo = request.getPathInfo();

      if( ApiEndpointRegistry.getInstance().ownsContext( pathInfo ) ) {
        return false;
      }

      List<String> pathTokens = getPathTokens( request );
      if( pathTokens.isEmpty() ) {
        return false;
      }

      WebAPIExtension extension = findExtension( pathTokens.get( 0 ) );
      if( extension == null ) {
        return false;
      }

      List<String> extensionPathTokens = pathTokens.subList( 1, pathTokens.size() );
      if( extensionPathTokens.isEmpty() || extensionPathTokens.get( 0 ).isEmpty() ) {
        return extension.isAllowedWithoutAuthentication();
      } else {
        // The extension itself is the root handler for the search, so the nested handler keys it
        // registers are resolved from the remaining tokens.
        RequestHandlerBase<?, ?> handler = findHandler( extensionPathTokens, extension );
        return handler != null && handler.isAllowedWithoutAuthentication();
      }
    } catch( Throwable ex ) {
      return false;
    }
  }

  @Override
  public void service( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) throws IOException {
    // A vetoed server first gets a 503 status written, and the exception then carries the
    // localized message to the client.
    if( VetoManager.getInstance().isCurrentlyVetoed() ) {
      ResponseWriter.unavailable( response );
      throw new ClientMessageException( WebAPICoreServerPlugin.MSG.getMsg( "service.unavailable.vetoed" ) );//$NON-NLS-1$
    }

    // The wrapped request is what handlers later receive, together with its preview mode flag.
    PreviewModeRequest composedPreviewRequest = new PreviewModeRequest( request );

    // Swagger requests are checked before annotation contexts, so a path ending in "/swagger.json"
    // never reaches an annotated endpoint.
    if( isSwaggerRequest( composedPreviewRequest ) ) {
      SwaggerDocumentProvider.getInstance().service( composedPreviewRequest, response );
      return;
    }

    String pathInfo = composedPreviewRequest.getPathInfo();
    if( ApiEndpointRegistry.getInstance().ownsContext( pathInfo ) ) {
      // Annotation-registered contexts are checked only against the default access provider; the
      // per-extension providers used in dispatchRequest() do not apply here.
      if( !defaultAccessProvider.isWebApiAccessGranted( composedPreviewRequest, response ) ) {
        if( !response.isCommitted() ) {
          ResponseWriter.forbidden( response );
        }
        return;
      }
      ApiAnnotationDispatcher.getInstance().service( composedPreviewRequest, response );
      return;
    }

    // The 200 status is set before dispatching, so createHandlerInvoker() writes JSON with this
    // status unless the handler changes it.
    if( canHandleRequest( composedPreviewRequest, false ) ) {
      ResponseWriter.ok( response );
    }
    // The real dispatch requires authentication, lists the API docs for an empty path, shows the
    // help page for an extension's root, and runs the handler through the invoker for deeper
    // paths.
    dispatchRequest( composedPreviewRequest, response, true, () -> writeApiDocs( composedPreviewRequest, response ),
        ( e ) -> writeHelpPage( e, composedPreviewRequest, response ), createHandlerInvoker( composedPreviewRequest, response ),
        false );
  }

  // requests for a swagger.json document
  private static boolean isSwaggerRequest( @Nonnull HttpServletRequest request ) {
    String pathInfo = request.getPathInfo();
    // Matches both "/swagger.json" and any nested path ending in it, for example
    // "/reports/swagger.json"; a null path info never matches.
    return pathInfo != null && (pathInfo.equals( "/swagger.json" ) || pathInfo.endsWith( "/swagger.json" ));
  }

  /**
   * @param composedPreviewRequest the current request
   * @param response the current response
   * @return {@link HandlerConsumer} that invokes the handler and writes its result
   */
  private static <INPUT, OUTPUT, PATH_TYPE> HandlerConsumer<INPUT, OUTPUT, PATH_TYPE> createHandlerInvoker(
      PreviewModeRequest composedPreviewRequest, HttpServletResponse response ) {
    // The user account scope is opened per call and closed by try-with-resources after the handler
    // returns or throws. postProcessRequest runs in finally, so it also sees a null result when
    // the handler failed.
    return ( baseHandler, target, pathTokens, authentication ) -> {

      OUTPUT responseData = null;
      try (UserAccountScope accountScope = authentication.getUserAccountScopeForHandler( baseHandler, composedPreviewRequest,
          response, pathTokens )) {

        // parse body to json
        final INPUT jsonData;
        try {
          // An IllegalStateException from body parsing is turned into a ClientMessageException, so
          // the client sees its message.
          jsonData = baseHandler.getJsonFromRequest( composedPreviewRequest );
        } catch( IllegalStateException ex ) {
          throw new ClientMessageException( ex.getMessage() );
        }

        // Handlers that take a target from a parent path token get the target resolved by
        // resolveHandler(); other handlers get only the path tokens.
        if( TokenFromParentHandler.class.isAssignableFrom( baseHandler.getClass() ) ) {
          TokenFromParentHandler<INPUT, OUTPUT, PATH_TYPE> tokenFromParentHandler = TokenFromParentHandler.class.cast( baseHandler );
          responseData = tokenFromParentHandler.handle( composedPreviewRequest, response, jsonData, target, pathTokens,
              composedPreviewRequest.isPreviewModeEnabled() );
        } else {
          responseData = baseHandler.handle( composedPreviewRequest, response, jsonData,
              pathTokens, composedPreviewRequest.isPreviewModeEnabled() );
        }

        // JSON is written only when the handler asks for it, returned a value and did not commit
        // the response itself, and it keeps whatever status is set at that point.
        if( baseHandler.shouldSendJsonResponse() && responseData != null && !response.isCommitted() ) {
          ResponseWriter.json( response, responseData, response.getStatus() );
        }
      } finally {
        authentication.postProcessRequest( baseHandler, composedPreviewRequest, response, responseData );
      }

    };
  }

  /**
   * Shared routing for service() and the canHandleRequest() dry run: every outcome is either
   * written to the response as 404 or 403, thrown, or passed to one of the three callbacks.
   * withTargetForHelp decides whether an unresolved handler path may still fall back to the
   * extension info block.
   */
  protected <INPUT, OUTPUT, PATH_TOKEN> void dispatchRequest( final HttpServletRequest request, HttpServletResponse response,
                                                              boolean allowOnlyAuthenticatedAccess, ThrowingRunnable emptyPathConsumer,
                                                              ThrowingFunction<WebAPIExtension, Boolean> handleExtensionInfoBlock,
                                                              HandlerConsumer<INPUT, OUTPUT, PATH_TOKEN> handlerAction, boolean withTargetForHelp )
      throws IOException {

    // Tokens are lowercased here, so extension and handler keys match regardless of case; the
    // handler later gets the original-case tokens again.
    List<String> pathTokens = getPathTokens( request );
    if( pathTokens.isEmpty() ) {
      emptyPathConsumer.accept();
      return;
    }

    String extensionKey = pathTokens.get( 0 );
    WebAPIExtension extension = null;
    try {
      extension = findExtension( extensionKey );
      if( extension == null ) {
        ResponseWriter.notFound( response );
        return;
      }
    } catch( IllegalStateException ex ) {
      ResponseWriter.notFound( response );
      return;
    }
    // Everything after the extension name, for example ["users", "42"] for "/api/ext/users/42".
    List<String> extensionPathTokens = pathTokens.subList( 1, pathTokens.size() );

    //check access - if the extension uses the default access provider, a request attribute may select another one by name
    WebAPIAccessProvider authentication = extension.getWebAPIAccessProvider( request, extensionPathTokens );
    // Only an extension that uses the default provider can be redirected by the
    // "webapi-access-provider" request attribute. An unknown provider name or an attribute that is
    // not a String keeps the default.
    if( authentication.equals( defaultAccessProvider ) ) {
      try {
        String accessProviderName = (String)request.getAttribute( "webapi-access-provider" ); //$NON-NLS-1$
        if( accessProviderName != null ) {
          authentication = ServerPluginManager.getInstance().getSingleInstanceByName( WebAPIAccessProvider.class,
              accessProviderName, false );
        }
      } catch( IllegalStateException | ClassCastException e ) {
        /*unknown key*/ }
    }

    // Skipped in the dry run, where allowOnlyAuthenticatedAccess is false.
    if( allowOnlyAuthenticatedAccess && !authentication.isWebApiAccessGranted( request, response ) ) {
      if( !response.isCommitted() ) {
        ResponseWriter.forbidden( response );
      }
      return;
    }

    //now we can check if the user have extension access
    boolean isHelpRequest = Boolean.TRUE.equals( request.getAttribute( "WebAPIRequestForHelp" ) );
    // When the response is not yet committed, a 403 is written and an AccessDeniedException is
    // thrown; it names the extension's required permission, or "login required" when the extension
    // gives none. A committed response only ends the dispatch.
    if( !authentication.isAccessToExtensionGranted( extension, request, response, extensionPathTokens ) ) {
      if( !response.isCommitted() ) {
        ResponseWriter.forbidden( response );
        AccessDeniedException ex = new AccessDeniedException( BaseErrorCode.UserLoginRequired, "" );//$NON-NLS-1$
        Permission permission = extension.getRequiredPermission( request, extensionPathTokens );
        if( permission != null ) {
          ex = new AccessDeniedException( permission );
        }
        throw ex;
      }
      return;
    }

    // Extension root: a typed generic handler is run with the target typeFor(null), and an
    // unavailable one throws. The info block is called after that as well; if it returns false,
    // the response gets a 404.
    if( extensionPathTokens.size() == 0 || extensionPathTokens.get( 0 ).isEmpty() ) {
      try {
        RequestHandler<?, ?> handler = extension.getGenericRequestHandler();
        if( !isHelpRequest && handler != null && TypedPathToken.class.isAssignableFrom( handler.getClass() ) ) {
          TypedPathToken<?> typedHandler = (TypedPathToken<?>)handler;
          if( handler.isAvailable() ) {
            handlerAction.accept( (RequestHandlerBase<INPUT, OUTPUT>)handler, (PATH_TOKEN)typedHandler.typeFor( null ),
                extensionPathTokens, authentication );
          } else {
            throw new ClientMessageException( WebAPICoreServerPlugin.MSG.getMsg( "webapi.extensionNotAvailable" ) ); //$NON-NLS-1$
          }
        }
      } catch( ClassCastException e ) {
        // ignore
      }
      if( !handleExtensionInfoBlock.accept( extension ) ) {
        ResponseWriter.notFound( response );
      }
      return;
    }

    PATH_TOKEN target = null;
    RequestHandlerBase<INPUT, OUTPUT> handler = null;

    try {
      // The extension acts as the root handler; with isHelpRequest set, typed generic handlers are
      // matched without resolving a target.
      HandlerMatch handlerMatch = resolveHandler( extensionPathTokens, extension, isHelpRequest );
      handler = (RequestHandlerBase<INPUT, OUTPUT>)handlerMatch.handler;
      target = (PATH_TOKEN)handlerMatch.target;
      // The remaining tokens are mapped back to the request's original spelling, because the
      // matching ran on lowercased tokens.
      extensionPathTokens = PathTokenizer.originalTokensFor( request.getPathInfo(), handlerMatch.remainingTokens );
    } catch( ClassCastException | NullPointerException ex ) {
      /*generic handlers with wrong type*/ }

    if( handler == null ) {
      // Only with withTargetForHelp set can the extension info block answer an unresolved path;
      // both callers here pass false, so they get a 404.
      if( !withTargetForHelp || !handleExtensionInfoBlock.accept( extension ) ) {
        ResponseWriter.notFound( response );
      }
      return;
    }

    // Handlers not marked for maintenance mode get a 503 and an exception while any maintenance
    // state other than NONE is active.
    if( !handler.isAllowedInMaintenanceMode() ) {
      if( MaintenanceMode.NONE != MaintenanceMode.getState() ) {
        ResponseWriter.unavailable( response );
        throw new ClientMessageException( WebAPICoreServerPlugin.MSG.getMsg( "service.unavailable.maintenance" ) );//$NON-NLS-1$
      }
    }
    handlerAction.accept( handler, target, extensionPathTokens, authentication );
  }

  /**************************************************************************************************************************************************/
  // helper
  /**************************************************************************************************************************************************/
  private @Nullable WebAPIExtension findExtension( @Nonnull String extensionKey ) {
    try {
      // Extensions are looked up by name among the registered WebAPIExtension plugins; an
      // IllegalStateException from the lookup is reported as "not found".
      return ServerPluginManager.getInstance().getSingleInstanceByName( WebAPIExtension.class, extensionKey, false );
    } catch( IllegalStateException ex ) {
      return null;
    }
  }

  /**
   * Resolves the deepest handler for the tokens, like resolveHandler() but without targets or
   * remaining tokens. The longest registered key prefix wins, and matching recurses into the
   * matched handler. If no key matches, the generic handler is used when it accepts the first
   * token. An unavailable handler on the way throws a ClientMessageException.
   */
  private @Nullable RequestHandlerBase<?, ?> findHandler( @Nonnull List<String> extensionPathTokens, @Nullable RequestHandlerBase<?, ?> baseHandler ) {
    if( baseHandler == null ) {
      return null;
    }

    if( !baseHandler.isAvailable() ) {
      throw new ClientMessageException( WebAPICoreServerPlugin.MSG.getMsg( "webapi.extensionNotAvailable" ) ); //$NON-NLS-1$
    }

    if( extensionPathTokens.isEmpty() ) {
      return baseHandler;
    }

    HandlerMatch handlerMatch = matchHandlerPrefix( extensionPathTokens, keyPath -> baseHandler.getHandler( keyPath ) );
    if( handlerMatch != null ) {
      if( handlerMatch.remainingTokens.size() > 0 ) {
        // A deeper handler for the leftover tokens is preferred; if none is found, the prefix
        // match itself is returned.
        RequestHandlerBase<?, ?> handlerWithToken = findHandler( handlerMatch.remainingTokens, handlerMatch.handler );
        if( handlerWithToken != null ) {
          return handlerWithToken;
        }
      }
      return handlerMatch.handler;
    }

    RequestHandler<?, ?> genericHandler = baseHandler.getGenericRequestHandler();
    if( genericHandler == null ) {
      return null;
    }
    if( !canHandleToken( genericHandler, extensionPathTokens.get( 0 ) ) ) {
      return null;
    }
    // The generic handler consumes exactly one token, and the search continues below it with the
    // rest.
    RequestHandlerBase<?, ?> deepTokenHandler = findHandler( extensionPathTokens.subList( 1, extensionPathTokens.size() ), genericHandler );
    if( deepTokenHandler != null ) {
      return deepTokenHandler;
    }
    return genericHandler;
  }

  /**
   * @param genericHandler
   * @param pathToken
   * @return true if the genericHandler can handle the pathToken
   */
  private boolean canHandleToken( @Nonnull RequestHandlerBase<?, ?> genericHandler, @Nonnull String pathToken ) {
    // Untyped generic handlers accept any token; typed ones are asked through
    // canHandleWithoutResolving(), so the token is not turned into a target object.
    if( !TypedPathToken.class.isAssignableFrom( genericHandler.getClass() ) ) {
      // handler without typed path tokens
      return true;
    }
    TypedPathToken<?> castedHandler = (TypedPathToken<?>)genericHandler;
    return castedHandler.canHandleWithoutResolving( pathToken );
  }

  /**
   * Returns the handler, the target and the unconsumed tokens for a path. Registered key prefixes
   * are tried first and a deeper match replaces the shallower one. Otherwise the generic handler
   * takes the first token, and a typed one turns it into a target. For example, with ["users",
   * "42"], if key "users" yields H and H's typed generic handler G accepts "42", the result is G
   * with target typeFor("42") and no remaining tokens.
   */
  private HandlerMatch resolveHandler( List<String> extensionPathTokens, RequestHandlerBase<?, ?> baseHandler, boolean withoutTarget ) {
    if( baseHandler == null ) {
      return null;
    }

    if( !baseHandler.isAvailable() ) {
      throw new ClientMessageException( WebAPICoreServerPlugin.MSG.getMsg( "webapi.extensionNotAvailable" ) ); //$NON-NLS-1$
    }

    if( extensionPathTokens.isEmpty() ) {
      return new HandlerMatch( baseHandler, null, extensionPathTokens );
    }

    // Despite its name, this is the first token still to be consumed.
    String lastToken = extensionPathTokens.get( 0 );
    HandlerMatch handlerMatch = matchHandlerPrefix( extensionPathTokens, key -> baseHandler.getHandler( key ) );
    if( handlerMatch != null ) {
      if( handlerMatch.remainingTokens.size() > 0 ) {
        HandlerMatch deeperMatch = resolveHandler( handlerMatch.remainingTokens, handlerMatch.handler, withoutTarget );
        if( deeperMatch != null && deeperMatch.handler != null ) {
          handlerMatch = deeperMatch;
        }
      }
      return handlerMatch;
    }

    // Starts with no handler; the branches below either set the generic handler or throw.
    HandlerMatch result = new HandlerMatch( null, null, null );
    RequestHandler<?, ?> genericHandler = baseHandler.getGenericRequestHandler();
    if( genericHandler == null ) {
      return null;
    }

    if( TypedPathToken.class.isAssignableFrom( genericHandler.getClass() ) ) {
      TypedPathToken<?> castedHandler = (TypedPathToken<?>)genericHandler;

      boolean canHandleWithoutResolving = castedHandler.canHandle( lastToken );
      // With withoutTarget set (help requests), a typed handler is taken even if it rejects the
      // token, and the target stays null; otherwise a rejected token throws a
      // ClientMessageException naming it.
      if( canHandleWithoutResolving || withoutTarget ) {
        result.target = withoutTarget ? null : castedHandler.typeFor( lastToken );
        result.handler = genericHandler;
      } else if( !canHandleWithoutResolving ) {
        throw new ClientMessageException( "The given path token '" + lastToken + "' can not be handled." );
      }
    } else {
      result.handler = genericHandler;
    }

    List<String> deepTokenList = extensionPathTokens.subList( 1, extensionPathTokens.size() );
    HandlerMatch deeperMatch = resolveHandler( deepTokenList, result.handler, withoutTarget );
    // If nothing deeper matched, or recursion came back to the same handler, this level is the
    // answer and the tokens after the consumed one are left for the handler.
    if( deeperMatch == null || deeperMatch.handler.equals( result.handler ) ) {
      result.remainingTokens = deepTokenList;
      return result;
    }
    // A deeper match without its own target keeps the target resolved at this level, so parent
    // tokens such as an object id reach the child handler.
    if( result.target != null && deeperMatch.target == null ) {
      deeperMatch.target = result.target;
    }
    return deeperMatch;
  }

  private @Nullable HandlerMatch matchHandlerPrefix( List<String> extensionPathTokens,
                                                     Function<String, RequestHandlerBase<?, ?>> resolver ) {
    // Tries the joined prefixes from longest to shortest, ending with the empty key. For ["a",
    // "b", "c"] the keys are "a/b/c", "a/b", "a" and ""; if "a/b" matches, ["c"] remains.
    for( int headCount = extensionPathTokens.size(); headCount >= 0; headCount-- ) {
      RequestHandlerBase<?, ?> handler = resolver.apply( String.join( "/", extensionPathTokens.subList( 0, headCount ) ) );
      if( handler != null ) {
        List<String> deepTokenList = extensionPathTokens.subList( headCount, extensionPathTokens.size() );
        return new HandlerMatch( handler, null, deepTokenList );
      }
    }
    return null;
  }

  private List<String> getPathTokens( HttpServletRequest request ) {
    // Lowercases every token, so all lookups that use these tokens ignore case.
    return PathTokenizer.convertPathToTokens( request.getPathInfo() ).stream().map( h -> h.toLowerCase() ).collect( Collectors.toList() );
  }

  private void writeApiDocs( HttpServletRequest request, HttpServletResponse response ) throws IOException {
    APIInformationList apiInformationList = getApiInformation( request, response );

    String response_mediaType = response.getContentType();
    // A content type already set to JSON selects the JSON listing; otherwise the list's toString()
    // is sent as HTML.
    if( response_mediaType != null && response_mediaType.startsWith( "application/json" ) ) {
      ResponseWriter.json( response, apiInformationList );
    } else {
      ResponseWriter.html( response, apiInformationList.toString() );
    }
  }

  /**
   * One entry per extension the caller may access, in the order returned by
   * getAccessibleExtensions().
   */
  public APIInformationList getApiInformation( HttpServletRequest request, HttpServletResponse response ) {
    List<WebAPIExtension> list = getAccessibleExtensions( request, response );

    APIInformationList apiInformationList = new APIInformationList();
    for( WebAPIExtension ext : list ) {
      apiInformationList.add( APIInformation.apiInformationForExtension( ext ) );
    }
    return apiInformationList;
  }

  /**
   * Returns the list of accessible extensions
   *
   * @param request the current request
   * @param response the current response
   * @return a list of {@link WebAPIExtension} that gives access to the calling user
   */
  public List<WebAPIExtension> getAccessibleExtensions( HttpServletRequest request, HttpServletResponse response ) {
    List<WebAPIExtension> list = new ArrayList<>();
    ServerPluginManager.getInstance().get( WebAPIExtension.class ).forEach( ext -> list.add( ext ) );
    // Filtering uses the default access provider with an empty token list, even for extensions
    // that bring their own provider.
    list.removeIf( e -> !defaultAccessProvider.isAccessToExtensionGranted( e, request, response, Collections.emptyList() ) );
    return list;
  }

  /**
   * Returns true when the request is answered here, false when dispatchRequest() should write a
   * 404. A JSON content type counts as answered without writing anything. A missing help plugin
   * throws a ClientMessageException.
   */
  private boolean writeHelpPage( WebAPIExtension extension, HttpServletRequest request, HttpServletResponse response )
      throws IOException {
    String response_mediaType = response.getContentType();
    if( response_mediaType != null && response_mediaType.startsWith( "application/json" ) ) {
      return true;
    }
    if( !ServerPluginManager.getInstance().isPluginLoaded( "help" ) ) {//check help plugin
      throw new ClientMessageException( WebAPICoreServerPlugin.MSG.getMsg( "help.pluginMissing" ) );
    }
    // With throwException false, a missing page becomes an inline message instead of an exception,
    // unless canHandleRequest() claims the request, in which case null leads to a 404.
    String helpPageContent = resolveHelpContent( getPatchedHelpContent( extension.getHelpPageKey(), request ), request, false );
    if( helpPageContent != null && !helpPageContent.isEmpty() ) {
      ResponseWriter.html( response, helpPageContent );
      return true;
    }
    return false;
  }

  /**
   * @param helpId the key of the help page
   * @param request the current request
   * @return the patched help page content
   */
  protected @Nullable String getPatchedHelpContent( String helpId, HttpServletRequest request ) {
    if( helpId == null || helpId.isEmpty() ) {
      return null;
    }

    // The base path is the port followed by the context path, for example 8080 and "/app" give
    // "8080/app".
    int httpServerPort = ProxyHttpServletRequest.getHttpServerPort( request );
    String basePath = String.valueOf( httpServerPort ) + request.getContextPath();

    String patchedHelpPageContent = null;
    if( helpPageContentPatcher != null ) {
      try {
        patchedHelpPageContent = helpPageContentPatcher.getPatchedHelpPageContent( ClientLocale.getThreadLocale(), helpId, false,
            basePath );
      } catch( Exception ex ) {
        // A failing patcher is only logged at debug level, and the method returns null.
        WebAPICoreServerPlugin.LOGGER.debug( ex );
      }
    }
    return patchedHelpPageContent;
  }

  /**
   * Checks if the input help content is null and tries to generate one.
   *
   * @param helpContent
   * @param request
   * @param throwException
   * @return the given helpContent if not null or a generated one or null
   */
  protected String resolveHelpContent( String helpContent, HttpServletRequest request, boolean throwException ) {
    // Null content is replaced only for requests this servlet does not handle as application
    // requests; for those, null is returned so the caller can decide.
    if( helpContent == null ) {
      if( canHandleRequest( request, true ) ) {
        return null;
      } else {
        String msg;
        if( !ServerPluginManager.getInstance().isPluginLoaded( "help" ) ) {//check help plugin
          msg = WebAPICoreServerPlugin.MSG.getMsg( "help.pluginMissing" );
        } else {
          msg = WebAPICoreServerPlugin.MSG.getMsg( "help.notAvailable" );
        }
        if( !throwException ) {
          return "<p id='center'>" + msg + "</p>";
        } else {
          throw new ClientMessageException( msg );
        }
      }
    } else {
      return helpContent;
    }
  }

  /**
   * Mutable result of resolveHandler(): the matched handler, the target parsed from a path token
   * (null when none) and the tokens left for the handler. resolveHandler() changes these fields
   * after construction.
   */
  private class HandlerMatch {

    private RequestHandlerBase<?, ?> handler;

    private Object target;

    private List<String> remainingTokens = new ArrayList<>();

    /**
     * Constructor
     *
     * @param handler
     * @param target
     * @param pathTokens
     */
    public HandlerMatch( RequestHandlerBase<?, ?> handler, Object target, List<String> pathTokens ) {
      this.handler = handler;
      this.target = target;
      this.remainingTokens = pathTokens;
    }

  }

  /**
   * Serves as the fallback provider for annotation contexts and extension listing;
   * dispatchRequest() compares against it with equals() to decide whether the request attribute
   * may name another provider.
   */
  public static final WebAPIAccessProvider defaultAccessProvider = new WebApiAccessGate();

}
