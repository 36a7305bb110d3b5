/*
 * Swaps a marker in a rendered help page for generated content: each abbr element is checked, and
 * the first one whose only leading text reads WEB-API-EXTENSIONS-LIST is replaced, either by a
 * localized notice in help center mode or by the API information HTML wrapped in a div.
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
import com.inet.plugin.webapi.server.WebApiServlet2;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Replaces the text {@code WEB-API-EXTENSIONS-LIST} with a list of the accessible extensions.
 */
public class HelpPageExtensionsProcessor implements HelpPageContentProcessor {

  @Override
  public void process( @Nonnull String helpKey, @Nonnull Document helpPage, @Nonnull List<HelpPage> toc,
                       @Nonnull Locale locale ) {
    for( Element abbr : helpPage.getElementsByTag( "abbr" ) ) {
      // Skipping empty elements keeps childNode(0) from failing on them.
      if( abbr.childNodeSize() == 0 ) { continue; }
      Node child = abbr.childNode( 0 );
      // The exact class check ignores TextNode subclasses, so only a plain text node holding the
      // marker matches.
      if( child.getClass().equals( TextNode.class ) && ((TextNode)child).text().trim().equals( "WEB-API-EXTENSIONS-LIST" ) ) {
        if( ConfigurationManager.isHelpCenterMode() ) {
          // the list is not available in help center mode, so print a notice instead
          abbr.replaceWith( new TextNode( WebAPICoreServerPlugin.MSG.getMsg( "plugin.notAvailableInHelpCenter" ) ) );
          return;
        }
        // render the extension list as HTML
        StringBuilder table = new StringBuilder().append( "<div class='apiextensions'>" );
        // Renders the API information in the help page's locale rather than the request's;
        // try-with-resources closes the scope after rendering.
        try( Scope scope = ClientLocale.scope( locale ) ) {
          table.append( WebApiServlet2.getInstance()
                                      .getApiInformation( SessionStore.getHttpServletRequest(), new NopHttpServletResponse() )
                                      .toString() );
        }
        table.append( "</div>" );
        // Jsoup wraps the fragment in html and body, so the div is the body's first child.
        Document tableDoc = Jsoup.parse( table.toString() );
        Element body = tableDoc.getElementsByTag( "body" ).first();
        if( body != null ) {
          abbr.replaceWith( body.childNode( 0 ) );
        }
        // Only the first marker is replaced; later ones stay as they are.
        return;
      }
    }
  }
}
