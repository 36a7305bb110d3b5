/*
 * Renders the list of API entries as an HTML table. toString writes a header row with localized
 * column titles, then one row per entry that links the display name to the API under a root URL.
 * When the list is empty it writes a single notice row instead. getSessionRootURL takes that root
 * from the request bound to the current session, or uses a relative "./" when there is none.
 */
package com.inet.plugin.webapi.server.data;

import com.inet.annotations.JsonData;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * List of all api infos as a list
 *
 */
@JsonData
public class APIInformationList extends ArrayList<APIInformation> {

    @Nonnull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<div class='table'><table class='inline'><thead><tr class='row0'>");
        sb.append("<th class='col0'>" + WebAPICoreServerPlugin.MSG.getMsg("plugin.html.displayname") + "</th>");
        sb.append("<th class='col1'>" + WebAPICoreServerPlugin.MSG.getMsg("plugin.html.description")
                + "</th></thead><tbody>");
        // i starts at 0 and is post-incremented, so the first data row gets class row0 and the
        // second gets row1.
        int i = 0;
        String rootURL = getSessionRootURL();
        for (APIInformation apiInformation : this) {
            sb.append("<tr class='row" + i++ + "'>");
            // The link is rootURL plus the api name: with a request this is server, port, context
            // path and "/api/" followed by the name; without one it is "./" followed by the name.
            sb.append("<td class='col0'><a href='" + rootURL + apiInformation.getApi() + "'>")
                                                                                           .append(apiInformation.getDisplayName())
                                                                                           .append("</a></td>");
            sb.append("<td class='col1'>" + apiInformation.getDescription() + "</td>");
            sb.append("</tr>");

        }
        // On an empty list the loop added nothing and i is still 0, so the notice row spans both
        // columns.
        if (isEmpty()) {
            sb.append("<tr class='row" + i + "'>");
            sb.append("<td class='col0 text-muted text-center' colspan='2'>");
            sb.append(WebAPICoreServerPlugin.MSG.getMsg("plugin.noPluginsAvailable"));
            sb.append("</td>");
            sb.append("</tr>");

        }
        sb.append("</tbody></table></div>");

        return sb.toString();
    }

    /**
     * Gets the root URL having the context path and port information of the call to the server.
     * 
     * @return Root URL
     */
    public static String getSessionRootURL() {
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        // No request is bound when this runs outside an HTTP call, so links fall back to paths
        // relative to the current page.
        if (request == null) {
            return "./";
        }
        return ProxyHttpServletRequest.getHttpServerPort(request) + ProxyHttpServletRequest.getContextPath(request)
               + "/api/";
    }

}
