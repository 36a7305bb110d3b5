package com.inet.plugin.webapi.server.handler;

import com.inet.help.api.model.HelpPageDescription;
import com.inet.help.api.model.HelpPageList;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.plugin.webapi.api.handler.RequestHandlerGenericBase;
import com.inet.plugin.webapi.server.WebAPICoreServlet;
import com.inet.plugin.webapi.server.data.APIInformation;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * This ServiceMethod provides all help pages that description the API extensions.
 */
public class APIHelpPageTreeHandler extends ServiceMethod<Void, HelpPageList> {

    private BiFunction<String, String, String> titleResolver;
    private WebAPICoreServlet servlet;

    /**
     * Create a new insatnce
     *
     * @param servlet the core plugin servlet
     */
    public APIHelpPageTreeHandler(WebAPICoreServlet servlet) {
        this.servlet = servlet;
    }

    /**
     * Creates and returns a list of all available helppages according to the API extensions available for the given user.
     *
     * @param request  Client request
     * @param response Server response
     * @param ignoredValue not used
     * @return the list with all help pages that belong to the given {@link HttpServletRequest}
     * @throws IOException on io errors
     */
    public HelpPageList createHelpPageList(HttpServletRequest request, HttpServletResponse response, Void ignoredValue) throws IOException {
        // The resolver is created once per instance and then reused. Without a HelpAdminBackdoor
        // instance, titles are "/" plus the handler name.
        if (titleResolver == null) {
            HelpAdminBackdoor helpAdminBackdoor = ServerPluginManager.getInstance().getOptionalInstance(HelpAdminBackdoor.class);
            if (helpAdminBackdoor == null) {
                titleResolver = (s, name) -> "/" + name;
            } else {
                // Uses the help page title in the current thread locale. Falls back to the given
                // default when the page or its title is missing.
                titleResolver = (helpPageKey, defaultTitle) -> {
                    HelpPage helpPage = helpAdminBackdoor.getHelpPageForKey(ClientLocale.getThreadLocale(), helpPageKey);
                    String title;
                    if (helpPage == null || (title = helpPage.getTitle()) == null) {
                        return defaultTitle;
                    }
                    return title;
                };
            }
        }
        List<HelpPageDescription> helpPageDescriptionList = new ArrayList<>();
        for (WebAPIExtension<?> api : servlet.getAPIExtensionsForCurrentUser(request, response)) {
            final String apiName = api.getExtensionName();
            // Each top-level entry starts with a path holding only the extension name. If the
            // resolved title equals that name, the extension's display name is shown instead.
            helpPageDescriptionList.add(createHelpPageDescription(api, new ArrayList<String>() {{
                add(apiName);
            }}, titleResolver.andThen(getReplacement -> {
                if (getReplacement != null && getReplacement.equals(apiName) && APIInformation.apiInformationForExtension(api) != null) {
                    return APIInformation.apiInformationForExtension(api).displayName;
                }
                return getReplacement;
            })));
        }

        return new HelpPageList(helpPageDescriptionList, false);
    }

    /**
     * Creates {@link HelpPageDescription} for the current {@link RequestHandlerBase} object.
     *
     * @param requestHandlerBase the requestHandlerBase object to get informationen
     * @param parent             list of parents for the requestHandlerBase
     * @param titleResolver      BiFunction to get the title of the helpPage
     * @return description of the helpPage
     */
    private HelpPageDescription createHelpPageDescription(@Nonnull RequestHandlerBase<?> requestHandlerBase, List<String> parent, BiFunction<String, String, String> titleResolver) {
        String key = requestHandlerBase.getHelpPageKey();

        // Ids join the path with "-§§-" and append the handler name unless the joined path already
        // equals it. For example, ["users"] for "users" gives "users", and the child "list" gets
        // ["users","list"], giving "users-§§-list-§§-list".
        String fullPath = String.join("-§§-", parent);
        fullPath += fullPath.equals(requestHandlerBase.getName()) ? "" : "-§§-" + requestHandlerBase.getName();
        HelpPageDescription hpd = new HelpPageDescription(fullPath, String.join("/", parent),
                titleResolver.apply(key, requestHandlerBase.getName())
        );

        // Children are sorted by name and titled "/" plus their name. Only the generic branch
        // below uses this instance's resolver.
        requestHandlerBase.getAllHandlers().stream().sorted((o1, o2) -> o1.getName().compareTo(o2.getName())).forEach((subRequest) -> {
                    hpd.getChildPages().add(
                            createHelpPageDescription(subRequest,new ArrayList<String>() {
                        {
                            addAll(parent);
                            add(subRequest.getName());
                        }
                    },(uuid,name) -> "/" + name));
                }
        );

        // Non-generic handlers, or those without a generic handler, throw here and get no "-uuid-"
        // child.
        try {
            //try to split generic api handlers
            RequestHandlerGenericBase<?> request = RequestHandlerGenericBase.class.cast(requestHandlerBase);

            // "-uuid-" is appended to the same parent list this node was built with. The generic
            // handler's path therefore extends this node's path.
            parent.add("-uuid-");
            hpd.getChildPages().add(createHelpPageDescription(request.getGenericRequestHandler(), parent, this.titleResolver));

        } catch (ClassCastException | NullPointerException e) {
            // ignore
        }

        return hpd;

    }

    @Override
    public String getMethodName() {
        return "webapicore.helppagetree";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Object invoke(HttpServletRequest request, HttpServletResponse response, Object data) throws IOException {
        return createHelpPageList(request, response, (Void) data);
    }
}
