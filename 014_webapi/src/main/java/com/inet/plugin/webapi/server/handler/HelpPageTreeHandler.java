package com.inet.plugin.webapi.server.handler;

import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.plugin.webapi.api.interfaces.TypedPathToken;
import com.inet.plugin.webapi.server.ApiServlet;
import com.inet.plugin.webapi.server.data.APIInformation;
import com.inet.plugin.webapi.server.data.WebAPISidenavigationTreeEntry;
import com.inet.plugin.webapi.server.data.WebAPISidenavigatonTree;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Servicemethods to get the handlers in the SidenavigationPage
 *
 */
public class HelpPageTreeHandler extends ServiceMethod<Void, WebAPISidenavigatonTree> {

  /**
   * Set up lazily on the first call and reused afterwards. Whether the help plugin is present is
   * decided only once.
   */
  private static BiFunction<String, String, String> pathTitleFunction;

  /**
   * Builds recursive a {@link WebAPISidenavigatonTree} from the given WebApiExtensions
   *
   * @param request  containing the method call
   * @param response containing the method call
   * @param helpKey  not used
   * @return list    the recursive tree for the side navigation
   * @throws IOException If request can't be read
   */
  public WebAPISidenavigatonTree buildTree(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void helpKey) throws IOException {
    // A caller without the permission gets an empty tree, not an error.
    if (!SystemPermissionChecker.checkAccess(WebAPICoreServerPlugin.PERMISSION_WEBAPI)) {
      // if the user hasn't the Webapi permission return an empty list
      return new WebAPISidenavigatonTree(Collections.emptyList());
    }

    List<WebAPISidenavigationTreeEntry> list = new ArrayList<>();
    for (WebAPIExtension extension : ApiServlet.getInstance().getAccessibleExtensions(request, response)) {
      final String extensionName = extension.getExtensionName();
      // A mutable list is needed because createEntry may append a path token to it.
      list.add(createEntry(extension, new ArrayList<String>() {{
        add(extensionName);
      }}, getTitleFunction()
              .andThen(originalTitle -> {
                if (originalTitle != null && originalTitle.equals(extensionName)
                        && APIInformation.apiInformationForExtension(extension) != null) {
                  // use the display name of the extension for the first entry of the handler
                  return APIInformation.apiInformationForExtension(extension).getDisplayName();
                }
                return originalTitle;
              })));
    }
    return new WebAPISidenavigatonTree(list);
  }

  /**
   * Get always the same title Function
   * @return a {@link BiFunction} with the title function
   */
  public static BiFunction<String, String, String> getTitleFunction() {
    if (pathTitleFunction == null) {
      final HelpAdminBackdoor help = ServerPluginManager.getInstance().getOptionalInstance(HelpAdminBackdoor.class);
      if (help == null) {
        // use the name if the help plugin is not available
        pathTitleFunction = (key, defaultTitle) -> "/" + defaultTitle;
      } else {
        pathTitleFunction = (key, defaultTitle) -> {
          HelpPage page = help.getHelpPageForKey(ClientLocale.getThreadLocale(), key);
          if (page == null) {
            // Unlike the fallback without the plugin, a missing page gives the default title
            // without a leading slash.
            return defaultTitle;
          }

          String title = page.getTitle();
          title = title != null ? title : defaultTitle;

          // if the title contains at least two slashes, keep only the last two path segments
          if (title.matches("^.*?/.*?/.*?$")) {
            // Keeps the last two segments together with their slash. For example, "a/b/c/d"
            // becomes "/c/d". A title with fewer than two slashes stays unchanged.
            title = title.substring(title.lastIndexOf("/", title.lastIndexOf("/") - 1));
          }

          return title;
        };
      }
    }
    return pathTitleFunction;
  }

  /**
   * Creates an SidenavigationTreeEntry with an list of entries of its children
   * @param handler      the WebapiExtension to create a tree
   * @param ownerPath     string with the path to the handler
   * @param pathTitleFunction
   *                     function to determine the page title
   * @return sidenavigationentry    the WebAPISideNavigationList with all its children nodes, or null if the handler is not available
   */
  private @Nullable WebAPISidenavigationTreeEntry createEntry(@Nonnull RequestHandlerBase<?,?> handler,
                                                              List<String> ownerPath,
                                                              BiFunction<String, String, String> pathTitleFunction)
  {
    // skip handlers that are not available
    if (!handler.isAvailable()) {
      return null;
    }

    String helpKey = handler.getHelpPageKey();
    // Path parts are joined with "§§". The handler name is appended unless the joined path already
    // equals it. For example, ["ext"] with the name "ext" gives "ext", and ["ext","x"] with the
    // name "x" gives "ext§§x§§x".
    String joinedPath = String.join("§§", ownerPath);
    String ownerPathKey = joinedPath
            + (joinedPath.equals(handler.getName()) ? "" : ("§§" + handler.getName()));
    String title;

    // Extensions always take their own display name, and the title function is not used for them.
    if (WebAPIExtension.class.isAssignableFrom(handler.getClass())) {

      title = ((WebAPIExtension)handler).extensionDisplayName();
    } else {
      title = pathTitleFunction.apply(helpKey, handler.getName());
    }

    WebAPISidenavigationTreeEntry entry = new WebAPISidenavigationTreeEntry(ownerPathKey,
                                                                            String.join("/", ownerPath),
                                                                            title);
    // Children are sorted by name in ascending order. Each child's path adds its own name, and its
    // title is "/" plus that name, so help page titles are not used for it.
    handler.getAllHandlers().stream().sorted((handlerA, handlerB) -> handlerA.getName().compareTo(handlerB.getName()))
            .forEach((childHandler -> {
              WebAPISidenavigationTreeEntry childEntry = createEntry(childHandler, new ArrayList<String>() {{
                addAll(ownerPath);
                add(childHandler.getName());
              }}, (k, t) -> "/" + t);
              if (childEntry != null) {
                entry.getChildPages().add(childEntry);
              }
            }));
    // The generic handler is added only when it is a TypedPathToken. Its title comes from the help
    // page title function.
    RequestHandler<?, ?> child = handler.getGenericRequestHandler();
    if (child != null) {
        try {
          if (TypedPathToken.class.isAssignableFrom(child.getClass())) {
            // The token is appended to the passed list itself, so the caller's list grows as well.
            // The entry above already holds its path as a joined string.
            ownerPath.add(TypedPathToken.class.cast(child).getGenericPathToken());
            WebAPISidenavigationTreeEntry childEntry = createEntry(child, ownerPath, getTitleFunction());
            if (childEntry != null) {
              entry.getChildPages().add(childEntry);
            }
          }
        } catch (ClassCastException | NullPointerException e) {
          // The specific Exception is not relevant here, we just cannot perform this step
        }
    }
    return entry;
  }

  /**
   * Get the name of the Servicemethod
   *
   * @return the full qualified name
   */
  @Override
  public String getMethodName() {
    return "webapicore.helppagetree";
  }

  /**
   * Get the methodtype of the Servicemethod
   *
   * @return the methodtype (e.g. Deffered method, callback, ...)
   */
  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * method is calling the right builder for the response of the Servicemethod
   * @param request  containing the method call
   * @param response containing the method call
   * @param input    containing the input object
   * @return result depending which method is calling
   * @throws IOException If request can't be read
   */
  @Override
  public WebAPISidenavigatonTree invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void input) throws IOException {
    return buildTree(request, response, input);
  }

}
