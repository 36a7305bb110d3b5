package com.inet.plugin.webapi.server;

import com.inet.config.ConfigValue;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginDispatcherServlet;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.server.annotation.ApiAnnotationDocumentation;
import com.inet.plugin.webapi.structure.WebApiStructureProvider;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This servlet serves the angular application of the WebAPI and delegates requests that the core servlet has to
 * handle to it.
 */
public class WebApiServlet extends AngularApplicationServlet {

    /**
     * Whether the entire API shall be enabled or not.
     */
    protected static final ConfigValue<Boolean> apiEnabledSetting = new ConfigValue(WebApiStructureProvider.remoteGuiEnabled);

    /**
     * If disabled, the module is treated as internal.
     */
    protected static final ConfigValue<Boolean> publicApiEnabledSetting =
            new ConfigValue(WebApiStructureProvider.remoteGuiVisible);

    /**
     * Create a new WebAPI servlet for the path of the core servlet.
     */
    public WebApiServlet() {
        // Shares the core servlet's path spec, so both servlets answer under the same path.
        super(WebApiServlet2.getInstance().getPathSpec());
    }

    @SuppressWarnings("resource") // resources not opened directly
    @Override
    public void service(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response)
            throws ServletException, IOException {

        // decide whether this request has to be handled by the core servlet
        boolean hasToHandle = WebApiServlet2.getInstance().canHandleRequest(request, false);
        // Passes the decision on to handle(), which runs inside super.service. A missing attribute
        // is read there as "serve the Angular application".
        request.setAttribute("coreServlethasToHandleRequest", hasToHandle);

        // Set before the veto check, so a vetoed API request also gets a JSON content type.
        if (hasToHandle) {
            // set JSON headers
            response.setContentType("application/json; charset=utf-8");
        }

        // UI requests are forwarded to the veto page. API requests get an unavailable status and
        // an exception. Neither gets the x-webapi-response header, which is only added after this
        // check.
        if (VetoManager.getInstance().isCurrentlyVetoed()) {
            if (!hasToHandle) {
                // forward to the veto message page
                PluginDispatcherServlet.forward("/vetomessage", request, response);
                return;
            } else {
                ResponseWriter.unavailable(response);
                throw new ClientMessageException(WebAPICoreServerPlugin.MSG.getMsg("service.unavailable.vetoed"));
            }
        }

        // mark the response as a WebAPI response
        response.addHeader("x-webapi-response", "true");

        super.service(request, response);
    }

    /**
     * Delegate to the core servlet if it has to handle the request, otherwise serve the angular application if the
     * API is enabled.
     */
    @Override
    public void handle(HttpServletRequest req, HttpServletResponse res, String pathInfo, HashMap<String, String> replace)
            throws IOException {

        if (Boolean.TRUE.equals(req.getAttribute("coreServlethasToHandleRequest"))) {
            WebApiServlet2.getInstance().service(req, res);
        } else {
            // Only the Angular application is gated by this setting here. Requests delegated to
            // the core servlet above are not checked against it.
            if (!apiEnabledSetting.get()) {
                throw new ClientMessageException(WebAPICoreServerPlugin.MSG.getMsg("service.unavailable.disabled"));
            }

            super.handle(req, res, pathInfo, replace);
        }
    }

    @Override
    public void handleGet(HttpServletRequest req, HttpServletResponse res, String pathInfo,
                          HashMap<String, String> replace) throws IOException {
        // Callers may pass null, so a map is created before the help content is added.
        if (replace == null) {
            replace = new HashMap<>();
        }
        // No CSP nonces are inserted into the help content for this page.
        String preparedHelpContent = renderHelpContent(req, res, false);
        // insert the help page directly into the template
        replace.put("prepared_help_content", preparedHelpContent != null ? preparedHelpContent : "");
        ModuleMetaData metaData = new ModuleMetaData(getPath(), WebAPICoreServerPlugin.class.getResource("client/webapi.core.html"));
        metaData.setName(WebAPICoreServerPlugin.STRUCTURE.getMsg("plugin.id"));
        metaData.setPWAEnabled(true);
        metaData.addJsPath("webapi.core.js");
        AngularContentService.serveTemplate(req, res, replace, metaData);
    }

    public static @Nullable String renderHelpContent(HttpServletRequest req, HttpServletResponse res,
                                                     boolean insertCSPNonces) throws IOException {
        final WebApiServlet2 webApiServlet = WebApiServlet2.getInstance();
        String overrideKey;
        // A single-element array lets the dispatch lambdas store the key, since a captured local
        // would have to be effectively final.
        final String[] keyHolder = new String[1];

        // if the request is for a known endpoint, provide that endpoint's help page (if existent)
        String annotationDocHTML = ApiAnnotationDocumentation.renderHelp(req.getPathInfo());
        // Annotation documentation takes precedence over dispatching. It is wrapped in a plain div
        // when there is no patched help page, and framed by that page otherwise.
        if (annotationDocHTML != null) {
            String patchedHelpContent = webApiServlet.getPatchedHelpContent("webapicore", req);
            if (patchedHelpContent == null) {
                annotationDocHTML = "<div class=\"dokuwiki\">" + annotationDocHTML + "</div>";
            } else {
                annotationDocHTML = ApiAnnotationDocumentation.applyHelpPageFrame(patchedHelpContent, annotationDocHTML);
            }
            return annotationDocHTML;
        }

        // otherwise, dispatch the request to find out which handler would get it and use its help page key
        try {
            // This attribute is not removed afterwards, so it stays set for the rest of the
            // request.
            req.setAttribute("WebAPIRequestForHelp", Boolean.TRUE);
            // Each callback records the help key of whoever would handle the request: "webapicore"
            // for the core, or the extension's or base handler's key.
            webApiServlet.dispatchRequest(req, res,
                                          false,
                                          () -> keyHolder[0] = "webapicore",
                                          (extension) -> {
                                              keyHolder[0] = extension.getHelpPageKey();
                                              return Boolean.TRUE;
                                          },
                                          (baseHandler, key, handler, provider) -> keyHolder[0] = baseHandler.getHelpPageKey(),
                                          true);
        } catch( Throwable p ) {
            // such as 404 exception
        }
        // Any Throwable from dispatching is swallowed above. The key is then whatever was set
        // before the failure, possibly null.
        overrideKey = keyHolder[0];

        String patchedHelpContent = webApiServlet.getPatchedHelpContent(overrideKey, req);
        String resolvedContent = webApiServlet.resolveHelpContent(patchedHelpContent, req, insertCSPNonces);

        String renderedContent = null;
        if (resolvedContent != null) {
            // keep only the content of the <body...> element
            renderedContent = resolvedContent.replaceFirst("(?s)^.*<body.*?>(.*)</body>.*?$", "$1");
        }
        return renderedContent;
    }

}
