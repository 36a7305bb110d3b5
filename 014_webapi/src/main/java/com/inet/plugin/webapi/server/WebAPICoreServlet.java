package com.inet.plugin.webapi.server;

import com.inet.annotations.InternalApi;
import com.inet.authentication.base.LoginManager;
import com.inet.help.api.HelpPageContentPatcher;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.NopHttpServletResponse;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.MaintenanceMode;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.GenericInfoHandler;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.plugin.webapi.api.handler.RequestHandlerGenericBase;
import com.inet.plugin.webapi.server.data.APIInformation;
import com.inet.plugin.webapi.server.data.APIInformationList;
import com.inet.plugin.webapi.server.interfaces.EmptyPathHandler;
import com.inet.plugin.webapi.server.interfaces.ThrowingFunction;
import com.inet.plugin.webapi.server.interfaces.IoTriConsumer;
import com.inet.plugin.webapi.server.interfaces.WebApiRequestWrapper;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The core servlet that handles requests
 */
@InternalApi
public class WebAPICoreServlet implements PluginServlet
{

    /**
     * Marker text with no use in the code shown here.
     */
    public static final String UUID_PLACEHOLDER = "-uuid-";

    /**
     * Separator text with no use in the code shown here.
     */
    public static final String EXTENSION_SEPARATOR = "-§§-";

    /**
     * Patcher used to load the help pages, null until it is set.
     */
    private HelpPageContentPatcher helpPageContentPatcher = null;

    /**
     * Sets the patcher that is used to load the help pages.
     *
     * @param pageContentPatcher The HelpPageContentPatcher to load help pages, must not be null
     */
    public void setHelpPageContentPatcher( HelpPageContentPatcher pageContentPatcher )
    {
        if( pageContentPatcher == null )
        {
            throw new IllegalArgumentException( "help page content patcher must not be null" );
        }
        this.helpPageContentPatcher = pageContentPatcher;
    }

    @Nonnull
    @Override
    public String getPathSpec()
    {
        return "/api";
    }

    @Override
    public void init( ServletConfig servletConfig ) throws ServletException
    {
        // nothing to initialize
    }

    @Override
    public void destroy()
    {
        // nothing to close
    }

    /**
     * Check if the {@link WebAPICoreServlet} wants to handle the given request ({@code true}) or if the Servlet should
     * forward it to the {@link com.inet.remote.gui.angular.AngularApplicationServlet} ({@code false}).
     *
     * @param request {@link HttpServletRequest} object
     * @param preflight if true, a request that is no application request is never handled
     * @return true if the WebAPICoreServlet want to handle this request. False otherwise
     */
    public boolean hasToHandleRequest( HttpServletRequest request, boolean preflight )
    {
        if( request.getParameter( "method" ) != null )
        {
            // requests with a "method" parameter are not handled here
            return false;
        }
        boolean response = LoginManager.isApplicationRequest( request );
        // In preflight mode, only application requests get the routing dry run.
        if( !response && preflight )
        {
            return false;
        }

        // A one-element array, so the lambda below can update the result while the captured
        // variable stays effectively final. It starts with the application-request flag.
        Boolean[] ret = new Boolean[]{response};
        try
        {
            WebApiRequestWrapper requestWrapper = new WebApiRequestWrapper( request );
            // This is a dry run of the routing. It writes to a no-op response, does nothing on an
            // empty path and skips help pages. Each resolved handler can only switch the result
            // on, never off.
            handleRequest( requestWrapper, new NopHttpServletResponse(), () -> { /* Nothing to do */},
                req -> true, ( handler, handle, remainingPath ) -> ret[0] = ret[0] || handler
                    .coreServletHasToHandleRequest( requestWrapper, handle, remainingPath ),
                false );
        }
        catch( Throwable e )
        {
            // errors are ignored
        }

        return ret[0];
    }


    /**
     * Intercept all requests to the api. This servlet is responsible to process the requests to the core servlet of
     * WebAPI.
     * <p>
     * Handling is here done on a "step by step" basis: At first we check if there is a permission for the given
     * {@link WebAPIExtension}, which has to be named in the url-path. In case these permissions block the access
     * because the user is not allowed, the method stops at this point. In case the user has access to the requested
     * {@link WebAPIExtension}, the method will try to find a directly addressed handler that matches the rest of the
     * given url-path. In case such a handler does not exist, the method delegates the request to some generic
     * sub-handler.
     *
     * @param req the servlet {@link HttpServletRequest request}
     * @param resp the servlet {@link HttpServletResponse response}
     * @throws ServletException if the request can not be processed
     * @throws IOException if writing the response fails
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        // The OK status is set first. The veto, login and permission checks below may write a
        // different status over it.
        if ( hasToHandleRequest( req, false ) )
        {
            ResponseWriter.ok( resp );
        }

        if( VetoManager.getInstance().isCurrentlyVetoed() )
        {
            ResponseWriter.unavailable( resp );
            throw new ClientMessageException( WebAPICoreServerPlugin.MSG.getMsg( "service.unavailable.vetoed" ) );
        }

        // A failed login or a missing general WebAPI permission ends the request quietly with 403.
        // A missing extension permission in handleRequest throws instead.
        if( !LoginManager.forceLogin( req, resp ) || !SystemPermissionChecker.checkAccess( WebAPICoreServerPlugin.PERMISSION_WEBAPI ) )
        {
            ResponseWriter.forbidden( resp, WebAPICoreServerPlugin.PERMISSION_WEBAPI );
            return;
        }
        WebApiRequestWrapper requestWrapper = new WebApiRequestWrapper( req );
        handleRequest( requestWrapper, resp, () -> writeApiList( requestWrapper, resp ),
            ext -> isExtensionVisible( ext, requestWrapper, resp ),
            ( handler, handle, remainingPath ) -> handler.handle( requestWrapper, resp, handle, remainingPath,
                requestWrapper.isPreviewModeEnabled() ),
            false );
    }

    /**
     * Decide what handler should handle the request and hand it to the given consumer. If no handler can be found it
     * calls the graceful consumer with the found {@link WebAPIExtension} as parameter.
     *
     * @param request the servlet {@link HttpServletRequest request}
     * @param resp the servlet {@link HttpServletResponse response}
     * @param emptyPathConsumer function that handles the case where only the /api is in the url
     * @param gracefulConsumer handler when in graceful mode can be used to render the help page content
     * @param handlerConsumer handler that calls the actual handle method of the resolved RequestHandlerBase
     * @param graceful if true calls the graceful consumer instead of returning a notFound response
     * @param <T> type of the temporary data
     * @throws IOException if the graceful consumer throws an IOException
     */
    protected <T> void handleRequest( HttpServletRequest request, HttpServletResponse resp,
            EmptyPathHandler emptyPathConsumer,
            ThrowingFunction<WebAPIExtension<?>, Boolean> gracefulConsumer,
            IoTriConsumer<RequestHandlerBase<T>, T, List<String>> handlerConsumer,
            boolean graceful ) throws IOException
    {
        // get the additional path parameters
        List<String> pathListLowerCase = getPathTokens( request );
        if( pathListLowerCase.isEmpty() )
        {
            emptyPathConsumer.accept();
            return;
        }

        String potentialExtensionId = pathListLowerCase.get( 0 );
        WebAPIExtension<?> extension;
        try
        {
            // The first token is taken as the extension name, e.g. "/api/foo/bar" gives "foo".
            // This runs before any permission check.
            extension = ServerPluginManager.getInstance().getSingleInstanceByName( WebAPIExtension.class,
                potentialExtensionId, false );
        }
        catch( IllegalStateException ex )
        {
            // same as if there is no extension
            emptyPathConsumer.accept();
            return;
        }
        // This is a view on the token list, not a copy. For "/api/foo/bar" it holds ["bar"].
        List<String> remainingTokens = pathListLowerCase.subList( 1, pathListLowerCase.size() );

        if( !hasRequiredPermission( extension, request, resp, remainingTokens ) )
        {
            // The 403 is written before throwing, so the status is set even when the exception is
            // caught upstream, as in hasToHandleRequest.
            ResponseWriter.forbidden( resp );
            AccessDeniedException exception = new AccessDeniedException();
            // The permission is asked for a second time, only to name it in the exception. When it
            // is null, a generic AccessDeniedException is thrown.
            Permission requiredPermission = extension.getRequiredPermission( request, remainingTokens );
            if( requiredPermission != null )
            {
                exception = new AccessDeniedException( requiredPermission );
            }
            throw exception;
        }
        // A request naming only the extension, or whose first remaining token is empty, is handed
        // to gracefulConsumer. It becomes a 404 when that consumer returns false.
        if( remainingTokens.size() == 0 || remainingTokens.get( 0 ).isEmpty() )
        {
            // only the extension was requested
            if( !gracefulConsumer.accept( extension ) )
            {
                ResponseWriter.notFound( resp );
            }
            return;
        }
        RequestHandlerBase<T> handler = null;
        T returnValue = null;
        try
        {
            // The extension itself is the root of the handler tree.
            HandlerMatch result = resolveRoute( remainingTokens, extension );
            @SuppressWarnings( "unchecked")
            RequestHandlerBase<T> objectHandler = (RequestHandlerBase<T>)result.handler;
            handler = objectHandler;
            @SuppressWarnings( "unchecked")
            T resultData = (T)result.handlerData;
            returnValue = resultData;
            // From here on, only the tokens the resolved handler did not consume are passed on.
            remainingTokens = result.remainingPath; // reset it to the remaining path
        }
        catch( ClassCastException | NullPointerException ex )
        {
            //nothing has been found except the extension
        }

        if( handler == null )
        {
            // In graceful mode the consumer's return value is ignored, and no 404 is written.
            if( graceful )
            {
                // Help can be shown
                gracefulConsumer.accept( extension );
            }
            else
            {
                ResponseWriter.notFound( resp );
            }
            return;
        }
        // reject handlers that are not allowed while a maintenance mode is active
        if( !handler.isAllowedInMaintenanceMode() && MaintenanceMode.NONE != MaintenanceMode.getState() )
        {
            ResponseWriter.unavailable( resp );
            throw new ClientMessageException( WebAPICoreServerPlugin.MSG.getMsg( "service.unavailable.maintenance" ) );
        }

        // pass the remaining path to the handler
        handlerConsumer.accept( handler, returnValue, remainingTokens );
    }

    /**
     * Find a handler that matches the beginning of the additional server path
     *
     * @param pathTokens request path, a list of tokens
     * @param parentHandler handler to search in
     * @return a HandlerMatch object if a handler was found or null if none was found
     */
    private HandlerMatch resolveRoute( List<String> pathTokens, RequestHandlerBase<?> parentHandler )
    {
        if( parentHandler == null )
        {
            return null; // no handler can be found without parent
        }
        if( pathTokens.isEmpty() )
        {
            // An empty path matches the parent itself, with no data and nothing remaining. That is
            // how a recursive call reports "no deeper handler".
            return new HandlerMatch( parentHandler, null, pathTokens );
        }
        String token = pathTokens.get( 0 );
        // The longest registered prefix of the tokens is tried first, e.g. "a/b/c", then "a/b",
        // then "a".
        HandlerMatch result = matchPrefix( pathTokens, s -> parentHandler.getHandler( s ) );
        if( result != null )
        {
            // now search deeper in the handler to see if there is a better handler in this tree, so that the
            // best handler matches the path hopefully.
            if( result.remainingPath.size() > 0 )
            {
                HandlerMatch subResult = resolveRoute( result.remainingPath, result.handler );
                // Handler data from the outer match is not carried into subResult here, unlike the
                // generic branch below.
                if( subResult != null && subResult.handler != null )
                {
                    // okay the subchain has a perfect handler so use it
                    result = subResult;
                }
            }

            return result;
        }

        // No direct handler was found. Search if the generic one can handle it
        HandlerMatch genericMatch = new HandlerMatch( null, null, null );
        RequestHandlerGenericBase<?, ?> generic;
        try
        {
            // Class.cast throws ClassCastException when the parent has no generic support, and
            // that ends the search with null.
            generic = RequestHandlerGenericBase.class.cast( parentHandler );
        }
        catch( ClassCastException e )
        {
            return null; // no generic handler for this spot, this means a general miss of a handler
        }
        GenericInfoHandler<?, ?> regex = generic.getGenericRequestHandler();
        if( regex == null )
        {
            return null; // no generic handler for this spot, this is a general miss of a handler
        }
        if( regex.canHandle( token ) ) // generic parsing of the token
        {
            genericMatch.handlerData = regex.typeFor( token );
            genericMatch.handler = regex;
        }
        // but before we declare the generic handler the right one, lets check if deeper inside it there is a
        // specialised handler that can handle the request
        List<String> subPath = pathTokens.subList( 1, pathTokens.size() );
        // The token consumed by the generic handler is skipped. With a null generic handler,
        // resolveRoute returns null at once.
        HandlerMatch result2 = resolveRoute( subPath, genericMatch.handler );
        // An equal handler means the recursion only matched the generic handler itself, because
        // the sub-path was empty.
        if( result2 != null && !result2.handler.equals( genericMatch.handler ) )
        {
            // the deeper tree has a better matching handler use this one.
            if( genericMatch.handlerData != null && result2.handlerData == null )
            {
                // this is the possibility that a none data handler is part of a type data handler.
                result2.handlerData = genericMatch.handlerData;
            }
            return result2;
        }
        // no better match found so return the generic handler as the best we have
        genericMatch.remainingPath = subPath;
        return genericMatch;
    }

    /**
     * Matches the beginning of the pathTokens to the handlers
     *
     * @param pathTokens coming from the request
     * @param lookupFunction function that should look in the handlers
     * @return extracted data if in the registered handlers a lookupName matched beginning of the pathTokens
     */
    @Nullable
    private HandlerMatch matchPrefix( List<String> pathTokens,
            Function<String, RequestHandlerBase<?>> lookupFunction )
    {
        int preFixEnd = pathTokens.size();
        // This counts down to zero tokens, so the last lookup uses the joined empty prefix, with
        // the whole path remaining.
        for( ; preFixEnd >= 0; preFixEnd-- )
        {
            // pre create the name into which we look in the handlers
            RequestHandlerBase<?> handler = lookupFunction.apply( String.join( "/", pathTokens.subList( 0, preFixEnd ) ) );
            if( handler != null )
            {
                // we found the name, now extract all parameters from the list
                List<String> subPath = pathTokens.subList( preFixEnd, pathTokens.size() );
                return new HandlerMatch( handler, null, subPath );
            }
        }
        // no possible handler
        return null;
    }

    /**
     * Extract all additional path parameter from the {@link HttpServletRequest request}.
     *
     * @param request {@link HttpServletRequest request}
     * @return a {@link List} that contains all path params
     */
    private List<String> getPathTokens( HttpServletRequest request )
    {
        String pathInfo = request.getPathInfo();
        String path;
        if( pathInfo == null )
        {
            path = "";
        }
        else
        {
            // Repeated slashes are collapsed, e.g. "/foo//bar" becomes "/foo/bar", so no empty
            // tokens come from double slashes.
            path = pathInfo.replaceAll( "/+", "/" ).trim();
        }
        return PathTokenizer.convertPathToLowercasedTokens( path );
    }

    /**
     * Writes the list of all {@link WebAPIExtension}s for the current user. Only used when {@code /api} is called and
     * not a specific {@link WebAPIExtension}.
     *
     * @param req The request
     * @param resp The writer to write to
     * @throws IOException if writing the response fails
     */
    private void writeApiList( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        APIInformationList extensionList = createAPIExtensionList( req, resp );
        // If the user may see no extension, the answer is 404 rather than an empty list.
        if( extensionList.isEmpty() )
        {
            ResponseWriter.notFound( resp );
            return;
        }
        // The content type is set beforehand by WebAPIServlet for requests this servlet handles.
        // Otherwise HTML is written.
        if( "application/json".equals( resp.getContentType() ) )
        {
            ResponseWriter.json( resp, extensionList );
        }
        else
        {
            ResponseWriter.html( resp, extensionList.toString() );
        }
    }

    /**
     * Creates a {@link APIInformationList} of all {@link WebAPIExtension}s that the current user has access to.
     *
     * @param req The request
     * @param resp The response
     * @return The list
     */
    public APIInformationList createAPIExtensionList( HttpServletRequest req, HttpServletResponse resp )
    {
        List<WebAPIExtension<?>> extensionList = getAPIExtensionsForCurrentUser( req, resp );
        APIInformationList webAPIList = new APIInformationList();
        for( WebAPIExtension<?> ext : extensionList )
        {
            webAPIList.add( APIInformation.apiInformationForExtension( ext ) );
        }
        return webAPIList;
    }

    /**
     * Gets a list of all {@link WebAPIExtension}s that the current user has access to.
     *
     * @param req The request
     * @param resp The response
     * @return The list
     */
    public List<WebAPIExtension<?>> getAPIExtensionsForCurrentUser( HttpServletRequest req, HttpServletResponse resp )
    {
        List<WebAPIExtension<?>> extensionList = new ArrayList<>();
        ServerPluginManager.getInstance().get( WebAPIExtension.class ).forEach( extensionList::add );
        // Only the path-independent permission is checked here, using an empty token list.
        extensionList.removeIf( ext -> !hasRequiredPermission( ext, req, resp, Collections.emptyList() ) );
        return extensionList;
    }

    /**
     * Check minimal permission of an extension.
     *
     * @param ext the extension to call {@link WebAPIExtension#getRequiredPermission(HttpServletRequest, List)} (req)
     *            on
     * @param req the servlet {@link HttpServletRequest request} forwarded to
     *            {@link WebAPIExtension#getRequiredPermission(HttpServletRequest, List)}
     * @param resp the servlet response
     * @param remainingPathTokens the incomplete path that has not been used to create the request or response
     *            parameters.
     * @return {@code true} if the extension has no permissions or the current user has the, if present,
     *         required permission.
     */
    private boolean hasRequiredPermission( WebAPIExtension<?> ext, HttpServletRequest req, HttpServletResponse resp,
                                           List<String> remainingPathTokens )
    {
        Permission requiredPermission = ext.getRequiredPermission( req, remainingPathTokens );
        // A null permission means the extension is open to every user.
        if( requiredPermission != null && !SystemPermissionChecker.checkAccess( requiredPermission ) )
        {
            return false;
        }
        return true;
    }

    /**
     * A mutable result of route resolution. The handler may be null after a generic miss, and the
     * remaining path is null until it is set.
     */
    private class HandlerMatch
    {

        private RequestHandlerBase<?> handler = null;

        private Object handlerData = null;

        private List<String> remainingPath = new ArrayList<>();

        /**
         * Creates a match object to pass the remaining path and regex from a finding operation out of the closure.
         *
         * @param handler the matching response handler
         * @param handlerData the data to pass into the {@link RequestHandlerBase}
         * @param remainingPath the ongoing url data to parse
         */
        public HandlerMatch( RequestHandlerBase<?> handler, Object handlerData, List<String> remainingPath )
        {
            this.handler = handler;
            this.handlerData = handlerData;
            this.remainingPath = remainingPath;
        }

    }

    /**
     * Writes the help page of the given extension if one is available. For JSON responses nothing is written.
     *
     * @param ext The extension
     * @param req The request
     * @param resp The response
     * @return true if the response is JSON or a help page was written
     * @throws IOException Some exceptions on writing the response
     */
    private boolean isExtensionVisible( WebAPIExtension<?> ext, HttpServletRequest req, HttpServletResponse resp )
            throws IOException
    {
        // JSON requests count as visible without any output, so no 404 is written for them.
        if( "application/json".equals( resp.getContentType() ) )
        {
            return true;
        }
        if( !ServerPluginManager.getInstance().isPluginLoaded( "help" ) )
        {
            // Without the help plugin, HTML requests for an extension fail with a message instead
            // of a 404.
            throw new ClientMessageException( WebAPICoreServerPlugin.MSG.getMsg( "help.pluginMissing" ) );
        }

        String helpPageKey = ext.getHelpPageKey();
        String helpString = getHelpPageContent( helpPageKey, req );
        String preparedString = handleHelpPageContentResponse( helpString, req, false );
        if( preparedString != null && !preparedString.isEmpty() )
        {
            ResponseWriter.html( resp, preparedString );
            return true;
        }

        return false;
    }

    /**
     * Returns the html for the requested help site if it can be found and builds it using the
     * {@link HelpPageContentPatcher}.
     *
     * @param helpKey of the page,
     * @param req Request for getting other parameters
     * @return String the html of the page or null if the page was not created
     */
    @Nullable
    protected String getHelpPageContent( String helpKey, HttpServletRequest req )
    {
        if( helpKey == null || helpKey.isEmpty() )
        {
            return null;
        }

        // use port and context path.
        String contextPath = ProxyHttpServletRequest.getHttpServerPort( req ) + req.getContextPath();

        String pageContent = null;
        if( helpPageContentPatcher != null )
        {
            try
            {
                pageContent = helpPageContentPatcher.getPatchedHelpPageContent( ClientLocale.getThreadLocale(),
                        helpKey, false, contextPath );
            }
            catch( Exception ex )
            {
                // ignore this exception
            }
        }
        return pageContent;
    }

    /**
     * Processes the content of the help page. If the content is null, it returns null if the request is handled by
     * this servlet; otherwise it returns an error message or throws. Else the content gets returned.
     *
     * @param request of the processed site
     * @param pageContent potential string content of the site
     * @param throwIfNoHelpFound if no help is found throw an exception otherwise simply return an error message
     * @return the page content, an error message or null
     */
    protected String handleHelpPageContentResponse( String pageContent, HttpServletRequest request,
            boolean throwIfNoHelpFound )
    {
        if( pageContent == null )
        {
            // A request this servlet handles itself gets null, so no HTML message is put into its
            // response.
            if( !hasToHandleRequest( request, true ) )
            {
                String msg;
                if( !ServerPluginManager.getInstance().isPluginLoaded( "help" ) )
                {
                    msg = WebAPICoreServerPlugin.MSG.getMsg( "help.pluginMissing" );
                }
                else
                {
                    msg = WebAPICoreServerPlugin.MSG.getMsg( "help.notAvailable" );
                }
                if( !throwIfNoHelpFound )
                {
                    return "<p id='center'>" + msg + "</p>";
                }
                else
                {
                    throw new ClientMessageException( msg );
                }
            }
            return null;

        }
        return pageContent;
    }
}
