package com.inet.plugin.webapi.server;

import static com.inet.plugin.webapi.WebAPICoreServerPlugin.MSG;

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
import com.inet.plugin.webapi.server.data.APIInformation;
import com.inet.plugin.webapi.server.data.APIInformationList;
import com.inet.plugin.webapi.server.interfaces.ThrowingRunnable;
import com.inet.plugin.webapi.server.interfaces.ThrowingFunction;
import com.inet.plugin.webapi.server.interfaces.PreviewRequestWrapper;
import com.inet.plugin.webapi.server.interfaces.HandlerConsumer;
import com.inet.plugin.webapi.server.swagger.SwaggerJsonService;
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

/**
 *
 * {@link PluginServlet} that dispatches requests to WebAPIExtensions, based on the path. /api/[extension]
 *
 */
public class ApiServlet implements PluginServlet {

    private static ApiServlet instance = null;
    private HelpPageContentPatcher helpPageContentPatcher = null;

    /**
     * default WebAPIAccessProvider
     */
    public final static WebAPIAccessProvider defaultAccessProvider = new WebApiAccessChecker();

    /**
     * Private, so instances are only created through getInstance.
     */
    private ApiServlet() {

    }

    /**
     * get the instance of this servlet
     * 
     * @return the instance
     */
    public static ApiServlet getInstance() {
        if (instance == null) {
            instance = new ApiServlet();
        }
        return instance;
    }

    /**
     * set the help page content patcher.
     * 
     * @param helpPageContentPatcher the patcher to set
     */
    public void setHelpPageContentPatcher(HelpPageContentPatcher helpPageContentPatcher) {
        // Null is rejected, so once set, the patcher cannot be cleared.
        if (helpPageContentPatcher == null) {
            throw new IllegalArgumentException("help page content patcher must not be null");
        }
        this.helpPageContentPatcher = helpPageContentPatcher;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getPathSpec() {
        return "/api";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(@Nonnull ServletConfig servletConfig) throws ServletException {
        //no config needed
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        //nothing to destroy
    }

    /**
     * Check the URL if the request is dispatched to a WebApiExtension.
     * 
     * @param request the request
     * @param forHelp flag that the page is for the help display.
     * @return true if the request was dispatched to an Extension; false otherwise
     */
    public boolean tryHandle(HttpServletRequest request, boolean forHelp) {
        //requests with a "method" parameter are not handled here
        if (request.getParameter("method") != null) {
            return false;
        }

        // Help lookups are only considered for application requests. A false result here lets the
        // caller show its fallback help text.
        final boolean isApplicationRequest = LoginManager.isApplicationRequest(request);
        if (!isApplicationRequest && forHelp) {
            return false;
        }

        // A one-element array, so the lambda below can update the flag. It starts as the
        // application-request result, and a true value is never replaced.
        final Boolean[] requestIsValid = new Boolean[] { Boolean.valueOf(isApplicationRequest) };


        // do what we would do in service and check if it will return something sensible
        try {
            final PreviewRequestWrapper previewRequest = new PreviewRequestWrapper(request);
            // Preview run of the real dispatch against a response that discards output. Access
            // checks are skipped, the no-path action does nothing, and the no-handler callback
            // returns true so no 404 is recorded. The dispatcher only asks the matched handler
            // whether the core servlet has to handle the request.
            dispatch(previewRequest, new NopHttpServletResponse(), false, () -> {
            }, (extension) -> {
                // API information not necessary
                return Boolean.TRUE;
            }, (requestHandler, preCreatedPath, pathElements, accessProvider) -> {
                // The handler is only asked when the request is not already an application
                // request.
                if (!requestIsValid[0].booleanValue()) {
                    // set apparent validity based on handler
                    if (TokenFromParentHandler.class.isAssignableFrom(requestHandler.getClass())) {
                        requestIsValid[0] = Boolean.valueOf(TokenFromParentHandler.class.cast(requestHandler)
                                .coreServletHasToHandleRequest(previewRequest, preCreatedPath, pathElements));
                    } else {
                        requestIsValid[0] = Boolean.valueOf(((RequestHandlerBase<?, ?>)requestHandler).coreServletHasToHandleRequest(previewRequest, pathElements));
                    }
                }
            }, false);
        } catch (Throwable t) {// NOSONAR
            //errors of the preview dispatch are ignored; the real dispatch handles them
        }

        // If the preview finds no handler, or throws, the result stays whatever LoginManager
        // decided.
        return requestIsValid[0].booleanValue();
    }

    /**
     * Implemented as described in {@link Servlet}
     */
    @Override
    public void service(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response) throws IOException {

        // Vetoed servers answer 503 before any routing, including swagger.json.
        if (VetoManager.getInstance().isCurrentlyVetoed()) {
            ResponseWriter.unavailable(response);
            throw new ClientMessageException(MSG.getMsg("service.unavailable.vetoed"));
        }

        // Any URI ending in /swagger.json is served by the Swagger service, whatever the path
        // before it.
        if (request.getRequestURI().endsWith("/swagger.json")) {
            SwaggerJsonService.getInstance().service(request, response);
            return;
        }

        final PreviewRequestWrapper previewRequest = new PreviewRequestWrapper(request);
        dispatch(previewRequest, response, true, () -> writeApiInformation(previewRequest, response),
                 (extension) -> writeHelpPage(extension, previewRequest, response), createRequestHandler(previewRequest, response), false);
    }

    /**
     * Creator of a {@link HandlerConsumer} for requests for WebApiHandlers
     * 
     * @param previewRequest used to determine if dispatch has to be folded
     * @param response the response
     * @return the HandlerConsumer
     */
    private static <INPUT, OUTPUT, PATH_TYPE> HandlerConsumer<INPUT, OUTPUT, PATH_TYPE> createRequestHandler(PreviewRequestWrapper previewRequest, HttpServletResponse response) {
        return (requestHandler, preCreatedPath, pathElements, accessProvider) -> {
            OUTPUT result = null;
            // The user account scope is opened for this handler only and closed when handling
            // ends. postProcessRequest always runs, and it receives a null result if parsing or
            // handling threw.
            try (UserAccountScope ignored = accessProvider.getUserAccountScopeForHandler(requestHandler, previewRequest, response, pathElements);) {
                INPUT input;
                try {
                    input = requestHandler.getJsonFromRequest(previewRequest);
                } catch (IllegalStateException e) {
                    // A body that cannot be parsed is reported to the client as a message rather
                    // than as a server error.
                    throw new ClientMessageException(e.getMessage());
                }
                if (TokenFromParentHandler.class.isAssignableFrom(requestHandler.getClass())) {
                    result = ((TokenFromParentHandler<INPUT, OUTPUT, PATH_TYPE>)TokenFromParentHandler.class.cast(requestHandler)).handle(previewRequest, response, input, preCreatedPath,
                                                                                                                                         pathElements, previewRequest.isPreviewModeEnabled());
                } else {
                    result = requestHandler.handle(previewRequest, response, input, pathElements, previewRequest.isPreviewModeEnabled());
                }

                // JSON is written only if the handler wants it, returned something, and has not
                // already committed the response itself.
                if (requestHandler.shouldSendJsonResponse() && result != null && !response.isCommitted()) {
                    ResponseWriter.json(response, result, 0);
                }
            } finally {
                accessProvider.postProcessRequest(requestHandler, previewRequest, response, result);
            }
        };
    }

    /**
     * Handle the given request.
     * 
     * @param request the request to handle
     * @param response the response to answer
     * @param checkAccess if access-check has to be performed
     * @param onNoPath action to execute, if the request path has no tokens
     * @param skipIfNoHandlerFound called if no handler was found; returns true if the request was handled
     * @param dispatcher the dispatcher to send the request to
     * @param ignoreAccessPermissions if true, skipIfNoHandlerFound is also consulted when no handler matches the path
     * @throws IOException from {@link HandlerConsumer}
     */
    protected <INPUT, OUTPUT, PATH_TYPE> void dispatch(HttpServletRequest request, HttpServletResponse response, boolean checkAccess, ThrowingRunnable onNoPath,
                                                       ThrowingFunction<WebAPIExtension, Boolean> skipIfNoHandlerFound, HandlerConsumer<INPUT, OUTPUT, PATH_TYPE> dispatcher,
                                                       boolean ignoreAccessPermissions) throws IOException {


        List<String> pathElements = getPathTokens(request);

        if (pathElements.isEmpty()) {
            onNoPath.accept();
            return;
        }

        // parse request for handler specific call
        String extensionName = pathElements.get(0);
        WebAPIExtension fittingExtension;

        try {
            // An extension lookup that fails with IllegalStateException is answered with 404
            // before any access check.
            fittingExtension = ServerPluginManager.getInstance().getSingleInstanceByName(WebAPIExtension.class, extensionName, false);
        } catch (IllegalStateException e) {
            ResponseWriter.notFound(response);
            return;
        }

        List<String> remainingPathElements = pathElements.subList(1, pathElements.size());

        WebAPIAccessProvider accessProvider = fittingExtension.getWebAPIAccessProvider(request, remainingPathElements);
        // Only when the extension returns the shared default provider may the request attribute
        // name another provider. A failed lookup or a non-String attribute keeps the default.
        if (accessProvider.equals(defaultAccessProvider)) {
            try {
                String providerAttribute = (String)request.getAttribute("webapi-access-provider");

                if (providerAttribute != null) {
                    accessProvider = ServerPluginManager.getInstance().getSingleInstanceByName(WebAPIAccessProvider.class, providerAttribute, false);
                }
            } catch (IllegalStateException | ClassCastException e) {
                // no WebAPIAccessProvider found, fall back to the default one
            }
        }

        // The preview from tryHandle passes checkAccess false, so it never writes 403 here.
        if (checkAccess && !accessProvider.isWebApiAccessGranted(request, response)) {
            if (!response.isCommitted()) {
                ResponseWriter.forbidden(response);
            }
            return;
        }

        boolean handleHelp = Boolean.TRUE.equals(request.getAttribute("WebAPIRequestForHelp"));
        // If the response is already committed, the provider has answered itself and this returns
        // quietly. Otherwise it sends 403 and throws, naming the extension's required permission
        // if it has one, else login required.
        if (!accessProvider.isAccessToExtensionGranted(fittingExtension, request, response, remainingPathElements)) {
            if (!response.isCommitted()) {
                ResponseWriter.forbidden(response);
                AccessDeniedException e = new AccessDeniedException(BaseErrorCode.UserLoginRequired, "");
                Permission requiredPermission = fittingExtension.getRequiredPermission(request, remainingPathElements);
                if (requiredPermission != null) {
                    e = new AccessDeniedException(requiredPermission);
                }
                throw e;
            }
            return;
        }

        // Covers both no sub-path and an empty first token. Only a TypedPathToken generic handler
        // is dispatched here, never for help requests, with the path created from a null token.
        // Anything else falls through to the callback at line 345.
        if (remainingPathElements.size() == 0 || remainingPathElements.get(0).isEmpty()) {
            try {
                RequestHandler genericRequestHandler = fittingExtension.getGenericRequestHandler();
                if (!handleHelp && genericRequestHandler != null && TypedPathToken.class.isAssignableFrom(genericRequestHandler.getClass())) {
                    if (!genericRequestHandler.isAvailable()) {
                        throw new ClientMessageException(MSG.getMsg("webapi.extensionNotAvailable"));
                    }
                    @SuppressWarnings("unchecked")
                    PATH_TYPE preCreatedPath = ((TypedPathToken<PATH_TYPE>)genericRequestHandler).typeFor(null);
                    dispatcher.accept(genericRequestHandler, preCreatedPath, remainingPathElements, accessProvider);
                    return;
                }
            } catch (ClassCastException e) {
                //catch here and move on
            }
        } else {
            // find matching handler
            HandlerMatch handlerMatch = null;
            RequestHandlerBase<INPUT, OUTPUT> handler = null;
            PATH_TYPE preCreatedPath = null;

            try {
                // findHandler returns null when nothing matches, so reading handlerMatch.handler
                // throws NullPointerException. That case is caught below and treated as no
                // matching handler.
                handlerMatch = findHandler(remainingPathElements, fittingExtension, handleHelp);
                @SuppressWarnings("unchecked")
                RequestHandlerBase<INPUT, OUTPUT> matchedHandler = (RequestHandlerBase<INPUT, OUTPUT>)handlerMatch.handler;
                handler = matchedHandler;
                @SuppressWarnings("unchecked")
                PATH_TYPE matchedPathToken = (PATH_TYPE)handlerMatch.pathToken;
                preCreatedPath = matchedPathToken;
                // Tokens were lower-cased for matching. Handlers receive the remaining tokens in
                // their original case from the raw path info.
                remainingPathElements = PathTokenizer.originalTokensFor(request.getPathInfo(), handlerMatch.remainingTokens);
            } catch (ClassCastException | NullPointerException e) {
                //no matching handler
            }

            if (handler != null) {
                // Handlers not marked for maintenance get 503 plus a client message whenever the
                // maintenance state is anything but NONE.
                if (!handler.isAllowedInMaintenanceMode() && MaintenanceMode.NONE != MaintenanceMode.getState()) {
                    // block during maintenance mode
                    ResponseWriter.unavailable(response);
                    throw new ClientMessageException(MSG.getMsg("service.unavailable.maintenance"));
                }
                // call dispatcher
                dispatcher.accept(handler, preCreatedPath, remainingPathElements, accessProvider);
                return;
            }

            // With ignoreAccessPermissions false, the no-handler callback is not consulted and the
            // answer is always 404.
            if (!ignoreAccessPermissions || !skipIfNoHandlerFound.accept(fittingExtension).booleanValue()) {
                ResponseWriter.notFound(response);
            }
            return;
        }

        // Reached only from the empty sub-path branch. In service this callback writes the help
        // page, and a false return means 404.
        if (!skipIfNoHandlerFound.accept(fittingExtension).booleanValue()) {
            ResponseWriter.notFound(response);
        }
    }

    /**
     * Find the most specific extension/handler path for it.
     * 
     * @param pathElements all the path elements that have to be processed (contains all of the extension paths, and custom path including handler)
     * @param parentHandler the parent handler to check for children
     * @return the highest returned handler.
     */
    private HandlerMatch findHandler(List<String> pathElements, RequestHandlerBase<?, ?> parentHandler, boolean asHelpRequest) {

        if (parentHandler == null) {
            return null;
        }
        if (!parentHandler.isAvailable()) {
            throw new ClientMessageException(MSG.getMsg("webapi.extensionNotAvailable"));
        }

        // No tokens left: the parent itself is the match, with an empty remainder.
        if (pathElements.isEmpty()) {
            return new HandlerMatch(parentHandler, null, pathElements);
        }

        List<String> remainingPathElements;
        String pathElement = pathElements.get(0);

        // Longest-prefix match among the parent's named children. On a hit, descend into the
        // matched child with the leftover tokens, and keep the deeper match only if it produced a
        // handler.
        HandlerMatch match = matchHandler(pathElements, path -> parentHandler.getHandler(path));
        if (match != null) {
            if (match.remainingTokens.size() > 0) {
                HandlerMatch nextLevelMatch = findHandler(match.remainingTokens, match.handler, asHelpRequest);
                if (nextLevelMatch != null && nextLevelMatch.handler != null) {
                    match = nextLevelMatch;
                }
            }
            return match;
        }

        // Fallback when no named child matches. The parent's generic handler takes the first
        // token. remainingTokens stays null until line 414 fills it.
        HandlerMatch genericHandler = new HandlerMatch(null, null, null);
        RequestHandler sfh = parentHandler.getGenericRequestHandler();

        if (sfh == null) {
            return null;
        }
        if (TypedPathToken.class.isAssignableFrom(sfh.getClass())) {
            @SuppressWarnings("unchecked")
            TypedPathToken<Object> tpt = (TypedPathToken<Object>)sfh;
            boolean canHandle = tpt.canHandle(pathElement);

            // Help requests accept any token and get no typed path token. Normal requests with a
            // token the generic handler cannot parse fail with a client message.
            if (canHandle || asHelpRequest) {
                genericHandler.pathToken = asHelpRequest ? null : tpt.typeFor(pathElement);
                genericHandler.handler = sfh;
            } else if (!canHandle) {
                throw new ClientMessageException("The given path token '" + pathElement + "' can not be handled.");
            }
        }

        // process remaining URL, of found general is wrong
        remainingPathElements = pathElements.subList(1, pathElements.size());

        HandlerMatch nextLevelMatch = findHandler(remainingPathElements, genericHandler.handler, asHelpRequest);
        // A deeper, different handler wins. It inherits the path token parsed at this level if it
        // has none of its own.
        if (nextLevelMatch != null && !nextLevelMatch.handler.equals(genericHandler.handler)) {
            if (genericHandler.pathToken != null && nextLevelMatch.pathToken == null) {
                nextLevelMatch.pathToken = genericHandler.pathToken;
            }
            return nextLevelMatch;
        }

        genericHandler.remainingTokens = remainingPathElements;
        return genericHandler;
    }

    private class HandlerMatch {
        private RequestHandlerBase<?, ?> handler = null;
        private Object pathToken = null;
        private List<String> remainingTokens = new ArrayList<>();

        public HandlerMatch(RequestHandlerBase<?, ?> handler, Object pathToken, List<String> remainingTokens) {
            super();
            this.handler = handler;
            this.pathToken = pathToken;
            this.remainingTokens = remainingTokens;
        }

    }

    private @Nullable HandlerMatch matchHandler(List<String> pathElements, Function<String, RequestHandlerBase<?, ?>> handlerFinder) {
        // Tries prefixes from longest to shortest, down to the empty string. For ["a","b","c"] it
        // tries "a/b/c", "a/b", "a", then "". The match keeps the unconsumed suffix as its
        // remaining tokens.
        for (int i = pathElements.size(); i >= 0; i--) {
            String path = String.join("/", pathElements.subList(0, i));
            RequestHandlerBase<?, ?> matchingHandler = handlerFinder.apply(path);
            if (matchingHandler != null) {
                List<String> remainingPathElements = pathElements.subList(i, pathElements.size());
                return new HandlerMatch(matchingHandler, null, remainingPathElements);
            }
        }
        return null;
    }

    /**
     * @param request
     * @return the tokens in lower case
     */
    private List<String> getPathTokens(HttpServletRequest request) {
        // Tokens are lower-cased, so extension and handler names match regardless of case.
        return PathTokenizer.convertPathToTokens(request.getPathInfo()).stream().map(String::toLowerCase).collect(Collectors.toList());
    }

    /**
     * Write api-information to the response. Set by default to HTML header; if the response was set to JSON, it will return json
     * 
     * @param request the request
     * @param response the response
     * @throws IOException
     */
    private void writeApiInformation(HttpServletRequest request, HttpServletResponse response) throws IOException {
        APIInformationList apiInformation = getApiInformation(request, response);

        final String contentTypeBefore = response.getContentType();

        // The JSON form is chosen only when the content type was set to application/json before
        // this call. Otherwise the list's toString is sent as HTML.
        if (contentTypeBefore != null && contentTypeBefore.startsWith("application/json")) {
            ResponseWriter.json(response, apiInformation);
        } else {
            ResponseWriter.html(response, apiInformation.toString());
        }
    }

    /**
     * Get the API-Information for the API-Doc generation.
     * 
     * @param request
     * @param response
     * @return the list of information
     */
    public APIInformationList getApiInformation(HttpServletRequest request, HttpServletResponse response) {
        List<WebAPIExtension> filteredExtensions = getAccessibleExtensions(request, response);

        APIInformationList allInformation = new APIInformationList();
        for (WebAPIExtension extension : filteredExtensions) {
            allInformation.add(APIInformation.apiInformationForExtension(extension));
        }
        return allInformation;
    }

    /**
     * Filter that removes all {@link WebAPIExtension}s which are not currently accessible to the user.
     * 
     * @param request The current request.
     * @param response The current response.
     * @return The list of WebAPIExtensions that are accessible.
     */
    public List<WebAPIExtension> getAccessibleExtensions(HttpServletRequest request, HttpServletResponse response) {
        List<WebAPIExtension> allExtensions = new ArrayList<>();
        ServerPluginManager.getInstance().get(WebAPIExtension.class).forEach((extension) -> allExtensions.add(extension));
        // Filtering always uses the default provider with an empty path list, not the provider the
        // extension would return for a request.
        allExtensions.removeIf(extension -> !defaultAccessProvider.isAccessToExtensionGranted(extension, request, response, Collections.emptyList()));
        return allExtensions;
    }

    /**
     * Write a help page.
     * 
     * @param fittingExtension the extension to provide the help for
     * @param request the request
     * @param response the response
     * @return if the page was written successfully
     * @throws IOException if an I/O error occurred
     */
    private boolean writeHelpPage(WebAPIExtension fittingExtension, HttpServletRequest request, HttpServletResponse response) throws IOException {

        final String contentTypeBefore = response.getContentType();

        // JSON clients get no help page. Returning true keeps dispatch from writing 404.
        if (contentTypeBefore != null && contentTypeBefore.startsWith("application/json")) {
            return true;
        }

        // api is used directly from a browser, probably for a help page
        if (!ServerPluginManager.getInstance().isPluginLoaded("help")) {
            throw new ClientMessageException(MSG.getMsg("help.pluginMissing"));
        }
        String helpPageContent;
        helpPageContent = getPatchedHelpContent(fittingExtension.getHelpPageKey(), request);
        // A null patched page sends the request through getHelpContent. That returns null for
        // requests the API handles, and writeHelpPage then reports false.
        helpPageContent = getHelpContent(helpPageContent, request, false);

        if (helpPageContent != null && !helpPageContent.isEmpty()) {
            ResponseWriter.html(response, helpPageContent);
            return true;
        }
        return false;
    }

    /**
     * Gets the help page content by key, patched by the help page content patcher.
     * 
     * @param key The file key
     * @param request the request to fix inside the help page
     * @return The html content or null.
     */
    protected @Nullable String getPatchedHelpContent(String key, HttpServletRequest request) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        final int serverPort = ProxyHttpServletRequest.getHttpServerPort(request);
        // Port followed by context path, for example port 9000 and context "/ctx" give "9000/ctx".
        String patchedUrl = String.valueOf(serverPort) + request.getContextPath();
        String content = null;
        // Without a patcher set, the result is always null.
        if (helpPageContentPatcher != null) {
            try {
                content = helpPageContentPatcher.getPatchedHelpPageContent(ClientLocale.getThreadLocale(), key, false, patchedUrl);
            } catch (Exception e) {
                // Patcher failures are only logged at debug level, and the content stays null.
                WebAPICoreServerPlugin.LOGGER.debug(e);
            }
        }
        return content;
    }

    /**
     * Return the help content and inform about missing plugin if necessary.
     *
     * @param pageContent the page content from external sources
     * @param request the request that will be checked for WebApi compatible urls if no page content was given
     * @param shouldThrow flag that exception should be thrown if something is missing
     * @return the content
     */
    protected String getHelpContent(String pageContent, HttpServletRequest request, boolean shouldThrow) {
        if (pageContent == null) {
            // A request that the API would handle gets null instead of a "not available" message.
            if (tryHandle(request, true)) {
                return null;
            }

            String msg;
            if (!ServerPluginManager.getInstance().isPluginLoaded("help")) {
                msg = MSG.getMsg("help.pluginMissing");
            } else {
                msg = MSG.getMsg("help.notAvailable");
            }
            // When not throwing, the message is wrapped in a paragraph so it can be sent as HTML.
            if (!shouldThrow) {
                msg = "<p id='center'>" + msg + "</p>";
            } else {
                throw new ClientMessageException(msg);
            }
            pageContent = msg;
        }
        return pageContent;
    }
}
