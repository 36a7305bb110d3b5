/*
 * Help page hook that finds the first abbr element whose leading text node reads
 * WEB-API-EXTENSIONS-LIST. It replaces that element with the rendered table of accessible API
 * extensions, or with a localized notice in help center mode. The table is built by
 * ApiServlet.getApiInformation under the page's locale, then reparsed with jsoup so it can be
 * inserted as a node. The method returns after the first marker, so later markers are left in
 * place.
 */
package com.inet.plugin.webapi.server.data;

import com.inet.config.ConfigurationManager;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.NopHttpServletResponse;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.Scope;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.server.ApiServlet;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * {@link HelpPageContentProcessor} that replaces the WEB-API-EXTENSIONS-LIST placeholder with the list of the
 * available API extensions
 *
 */
public class WebAPIExtensionListProcessor implements HelpPageContentProcessor {

    @Override
    public void process( @Nonnull String helpKey,
                         @Nonnull Document doc,
                         @Nonnull List<HelpPage> childPages,
                         @Nonnull Locale locale ) {

        Elements unknownElements = doc.getElementsByTag("abbr");
        for (Element element : unknownElements) {
            // abbr elements without children are skipped, since childNode(0) would fail on them.
            if (element.childNodeSize() == 0) {
                continue;
            }
            Node childNode = element.childNode(0);
            // The class must equal TextNode exactly, so subclasses do not match; trim allows
            // whitespace around the marker text.
            if (childNode.getClass().equals(TextNode.class) && ((TextNode)childNode).text().trim().equals("WEB-API-EXTENSIONS-LIST")) {
                if( ConfigurationManager.isHelpCenterMode() )
                {
                    element.replaceWith( new TextNode(WebAPICoreServerPlugin.MSG.getMsg( "plugin.notAvailableInHelpCenter" )));
                    return;
                }

                StringBuilder builder = new StringBuilder();
                builder.append("<div class='apiextensions'>");

                // The locale scope makes the table's messages use the page locale and is closed
                // when the block ends; the no-op response is passed because only the returned
                // list's toString output is used.
                try (Scope localeScope = ClientLocale.scope(locale))
                {
                    builder.append(ApiServlet.getInstance().getApiInformation(SessionStore.getHttpServletRequest(), new NopHttpServletResponse()).toString());
                }
                builder.append("</div>");
                // jsoup wraps the fragment in a full document, so the body's first child is the
                // apiextensions div. If no body is found, the marker stays unchanged.
                Element parsed = Jsoup.parse(builder.toString()).getElementsByTag("body").first();
                if (parsed != null) {
                    element.replaceWith(parsed.childNode(0));
                }
                return;
            }
        }
    }
}
