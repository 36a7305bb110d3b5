/*
 * Builds a tree of virtual help pages for generated Web API documentation. The registered instance
 * is a childless root with key "webapicore" and no URL. Lookups by key or URL build a fresh root
 * from the documentation navigation tree under the requested locale, then search it depth-first.
 * Only nodes built from entries carry a page URL and an entry URL. Such a node serves its content
 * as an HTML data URL that wraps the documentation rendered for its entry URL.
 */
package com.inet.plugin.webapi.server.annotation;

import com.inet.config.ConfigurationManager;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.Scope;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.server.data.WebAPISidenavigationTreeEntry;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Virtual help page that exposes generated annotation WebAPI documentation below the Web API category.
 */
final class ApiHelpPage extends VirtualHelpPage {

    private final String key;
    private final String title;
    private final String entryUrl;
    private final String pageUrl;
    private final List<HelpPage> childPages = new ArrayList<>();

    /**
     * Root constructor: with no page URL, the root never serves content itself.
     */
    ApiHelpPage() {
        this("webapicore", "Web API", null, null);
    }

    private ApiHelpPage(@Nonnull String key, @Nonnull String title, @Nullable String entryUrl, @Nullable String pageUrl) {
        this.key = key;
        this.title = title;
        this.entryUrl = entryUrl;
        this.pageUrl = pageUrl;
    }

    @Override
    public @Nonnull String getExtensionName() {
        return "webapicore.annotation";
    }

    @Override
    public @Nonnull String getKey() {
        return key;
    }

    @Override
    public @Nonnull String getTitle() {
        return title;
    }

    @Override
    public @Nullable String getUrl() {
        return pageUrl;
    }

    @Override
    public <T extends HelpPage> @Nonnull List<T> getChildPages() {
        // Unchecked cast; elements are always page instances of this class, returned under the
        // caller's type.
        return (List<T>) childPages;
    }

    @Override
    public String getPageKeyForUrl(String url, Locale locale) {
        // The tree is rebuilt on every call, so the answer reflects the current documentation; it
        // returns null when no node has this URL.
        ApiHelpPage page = createRootPage(locale).findPageByUrl(url);
        return page == null ? null : page.getKey();
    }

    @Override
    public boolean isKeyFromPage(@Nonnull String key, Locale locale) {
        // Keys are recognized by prefix only, without checking that such a page exists in the
        // tree.
        return key.equals("webapicore") || key.startsWith("webapi.annotation.");
    }

    @Override
    public URL getResourceForName(String name) {
        // Only this node's own URL is served, and a leading slash is ignored;
        // "/annotation-webapi/x/index.html" matches "annotation-webapi/x/index.html".
        if (pageUrl == null || name == null || !stripLeadingSlash(name).equals(pageUrl)) {
            // We do not know this page.
            return null;
        }
        String html = ApiAnnotationDocumentation.renderFullHelp(entryUrl);
        if (html == null) {
            return null;
        }
        html = "<html><body><div id=\"inet_page\"><div class=\"dokuwiki\">" + html
                + "</div><div id=\"inet_footer\"></div></div></body></html>";
        return IOFunctions.getDataUrl("text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public VirtualHelpPage getSpecificHelpPage(@Nonnull String pageKey, Locale locale) {
        ApiHelpPage rootPage = createRootPage(locale);
        ApiHelpPage page = rootPage.findPageByKey(pageKey);
        // An unknown key falls back to the root instead of returning null.
        return page == null ? rootPage : page;
    }

    @Override
    public boolean addRootPageToRoots() {
        return true;
    }

    @Override
    public boolean showInToc() {
        // Shown in the table of contents in help center mode, or otherwise only to users with the
        // Web API permission.
        return ConfigurationManager.isHelpCenterMode()
                || SystemPermissionChecker.checkAccess(WebAPICoreServerPlugin.PERMISSION_WEBAPI);
    }

    private static @Nonnull ApiHelpPage createRootPage(@Nonnull Locale locale) {
        ApiHelpPage root = new ApiHelpPage();
        // The scope makes the tree, and so its titles, use the requested locale, and the scope is
        // closed once the tree is built.
        try (Scope ignore = ClientLocale.scope(locale)) {
            for (WebAPISidenavigationTreeEntry entry : ApiAnnotationDocumentation.createUnfilteredTree()) {
                root.childPages.add(createPage(entry));
            }
        }
        return root;
    }

    private static @Nonnull ApiHelpPage createPage(@Nonnull WebAPISidenavigationTreeEntry entry) {
        String entryUrl = entry.getUrl();
        // An entry URL "users" gives the page URL "annotation-webapi/users/index.html".
        String pageUrl = "annotation-webapi/" + entryUrl + "/index.html";
        ApiHelpPage page = new ApiHelpPage(ApiAnnotationDocumentation.toAnnotationKey(entry.getKey()), entry.getTitle(),
                entryUrl, pageUrl);
        for (WebAPISidenavigationTreeEntry child : entry.getChildPages()) {
            page.childPages.add(createPage(child));
        }
        return page;
    }

    /**
     * Searches this node first, then its children in order; the first match wins.
     */
    private @Nullable ApiHelpPage findPageByKey(@Nonnull String pageKey) {
        if (key.equals(pageKey)) {
            return this;
        }
        for (HelpPage child : childPages) {
            // The cast holds because children are only ever added by createPage.
            ApiHelpPage page = ((ApiHelpPage)child).findPageByKey(pageKey);
            if (page != null) {
                return page;
            }
        }
        return null;
    }

    private @Nullable ApiHelpPage findPageByUrl(@Nullable String url) {
        if (pageUrl != null && url != null && stripLeadingSlash(url).equals(pageUrl)) {
            return this;
        }
        for (HelpPage child : childPages) {
            ApiHelpPage page = ((ApiHelpPage)child).findPageByUrl(url);
            if (page != null) {
                return page;
            }
        }
        return null;
    }

    private static @Nonnull String stripLeadingSlash(@Nonnull String url) {
        // Removes only one slash, so "//a" becomes "/a" and will not match a stored URL.
        return url.startsWith("/") ? url.substring(1) : url;
    }
}
