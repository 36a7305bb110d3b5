package com.inet.plugin.webapi.server;

import com.inet.config.ConfigValue;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginDispatcherServlet;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.ResponseWriter;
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
 * Entry servlet for the Web API
 * 
 */
public class WebApiServlet extends AngularApplicationServlet
{

  /**
   * Config field to control if webapi is available
   */
  protected static final ConfigValue<Boolean> webApiEnabled = new ConfigValue<>(
                                                                                WebApiStructureProvider.remoteGuiEnabled);

  /**
   * Config field to control if webapi is visible for user
   */
  protected static final ConfigValue<Boolean> webApiPublicEnabled = new ConfigValue<>(
                                                                                      WebApiStructureProvider.remoteGuiVisible);

  /**
   * Create a servlet instance
   * 
   * @see {@link AngularApplicationServlet#AngularApplicationServlet(String)}
   */
  public WebApiServlet()
  {
    // The same path spec is used by WebApiModule.getPath, so the servlet and the module share one
    // path.
    super(ApiServlet.getInstance().getPathSpec());
  }

  @Override
  public void service( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp )
    throws ServletException, IOException
  {
    // The routing decision is made once here and stored on the request. handle reads it back under
    // the same attribute name.
    boolean handlable = ApiServlet.getInstance().tryHandle(req, false);
    req.setAttribute("coreServlethasToHandleRequest", handlable);
    if (handlable) {
      // requests handled by the core servlet answer with JSON
      resp.setContentType("application/json; charset=utf-8");
    }
    // During a veto, page requests are forwarded to the veto message. Requests for the core
    // servlet get an unavailable status and an exception instead.
    if (VetoManager.getInstance().isCurrentlyVetoed()) {
      if (!handlable) {
        // forward to veto message
        PluginDispatcherServlet.forward("/vetomessage", req, resp);
        return;
      }
      ResponseWriter.unavailable(resp);
      throw new ClientMessageException(WebAPICoreServerPlugin.MSG.getMsg("service.unavailable.vetoed"));
    }
    // mark the response as a Web API response
    resp.addHeader("x-webapi-response", "true");
    super.service(req, resp);
  }

  @Override
  public void handle( HttpServletRequest request, HttpServletResponse response, String pathInfo,
                      HashMap<String, String> pathReplaceMap )
    throws IOException
  {
    // Boolean.TRUE.equals treats a missing attribute as false.
    if (Boolean.TRUE.equals(request.getAttribute("coreServlethasToHandleRequest"))) {
      ApiServlet.getInstance().service(request, response);
    } else {
      // The enabled setting is checked only for requests not routed to the core servlet.
      if (!webApiEnabled.get()) {
        throw new ClientMessageException(WebAPICoreServerPlugin.MSG.getMsg("service.unavailable.disabled"));
      }
      super.handle(request, response, pathInfo, pathReplaceMap);
    }
  }

  public void handleGet( HttpServletRequest req, HttpServletResponse resp, String route,
                         HashMap<String, String> pathReplaceMap )
    throws IOException
  {
    HashMap<String, String> replacements;
    // A supplied map is modified in place. Only a null map gets replaced by a fresh one.
    if (pathReplaceMap == null) {
      replacements = new HashMap<>();
    } else {
      replacements = pathReplaceMap;
    }
    String helpContent = getHelpContent(req, resp, false);
    // A null help page becomes an empty string, so the placeholder is always filled.
    replacements.put("prepared_help_content", helpContent != null ? helpContent : "");
    ModuleMetaData data = new ModuleMetaData(getPath(),
                                             WebAPICoreServerPlugin.class.getResource("client/webapi.core.html"));
    data.setName(WebAPICoreServerPlugin.STRUCTURE.getMsg("plugin.id"));
    data.setPWAEnabled(true);
    data.addJsPath("webapi.core.js");
    AngularContentService.serveTemplate(req, resp, replacements, data);
  }

  /**
   * Returns the body of the help page that belongs to the current request.
   * 
   * @param request the current request
   * @param response the response to set headers to on writing start
   * @param previewModeEnabled whether the preview mode is enabled
   * @return the content or null
   * @throws IOException if help content could not be loaded due to a failing I/O-operation
   */
  @Nullable
  public static String getHelpContent( HttpServletRequest request, HttpServletResponse response,
                                       boolean previewModeEnabled )
    throws IOException
  {
    ApiServlet instance = ApiServlet.getInstance();
    // An array holder lets the lambdas assign the page key.
    String[] page = new String[1];
    try {
      // This attribute marks the request as a help lookup during dispatch. It is not removed
      // afterwards.
      request.setAttribute("WebAPIRequestForHelp", Boolean.TRUE);
      // The entry point uses "webapicore", while extensions and handlers supply their own key, and
      // the last callback to run wins. If dispatch throws, page[0] may still be null when it is
      // passed on.
      instance.dispatch(request, response, false, () -> {
        page[0] = "webapicore";
      }, extension -> {
        page[0] = extension.getHelpPageKey();
        return Boolean.TRUE;
      }, (handler, finalToken, pathTokens, inputObject) -> {
        page[0] = handler.getHelpPageKey();
      }, true);
    } catch (Throwable t) {
      // Do nothing, take the default for this case.
    }
    String key = instance.getPatchedHelpContent(page[0], request);
    String help = instance.getHelpContent(key, request, previewModeEnabled);
    if (help != null) {
      // Only the text between the body tags is kept, and (?s) lets the pattern span line breaks.
      // For example, "<html><body class=x>Hi</body></html>" becomes "Hi". Text without a body tag
      // is returned unchanged.
      return help.replaceFirst("(?s)^.*<body.*?>(.*)</body>.*?$", "$1");
    }
    return null;
  }
}
