package com.inet.help.api;

import com.inet.help.api.model.VirtualHelpPage;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Stand-in for the help plug-in's delivery of the content of one help page to other plug-ins: reads
 * the page from the registered {@link VirtualHelpPage}s and runs the registered
 * {@link HelpPageContentProcessor}s on it.
 */
public class HelpPageContentPatcher {

    private final HelpAdminBackdoor helpAdmin;

    /**
     * @param helpAdmin the lookup of help pages
     */
    public HelpPageContentPatcher( HelpAdminBackdoor helpAdmin ) {
        this.helpAdmin = helpAdmin;
    }

    /**
     * @param locale the locale
     * @param pageName the key of the page
     * @param editMode whether the page is edited
     * @param helpURLPrefix the prefix for links into the help
     * @return the page, null if no help page has the key
     * @throws Exception if reading the page fails
     */
    public Document getPatchedHelpPageDocument( Locale locale, String pageName, boolean editMode, String helpURLPrefix ) throws Exception {
        for( VirtualHelpPage root : ServerPluginManager.getInstance().get( VirtualHelpPage.class ) ) {
            if( !root.isKeyFromPage( pageName, locale ) ) {
                continue;
            }
            VirtualHelpPage page = root.getSpecificHelpPage( pageName, locale );
            URL resource = page == null ? null : page.getResourceForName( page.getUrl() );
            if( resource != null ) {
                Document doc;
                try( InputStream in = resource.openStream() ) {
                    doc = Jsoup.parse( new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
                }
                for( HelpPageContentProcessor processor : HelpPageContentProcessor.PROCESSORS ) {
                    processor.process( pageName, doc, List.of(), locale );
                }
                return doc;
            }
        }
        return null;
    }

    /**
     * @param locale the locale
     * @param pageName the key of the page
     * @param editMode whether the page is edited
     * @param helpURLPrefix the prefix for links into the help
     * @return the HTML of the page, null if no help page has the key
     * @throws Exception if reading the page fails
     */
    public String getPatchedHelpPageContent( Locale locale, String pageName, boolean editMode, String helpURLPrefix ) throws Exception {
        Document doc = getPatchedHelpPageDocument( locale, pageName, editMode, helpURLPrefix );
        return doc == null ? null : doc.outerHtml();
    }
}
