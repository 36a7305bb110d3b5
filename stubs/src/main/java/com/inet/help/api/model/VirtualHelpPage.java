package com.inet.help.api.model;

import com.inet.plugin.NamedExtension;
import com.inet.plugin.help.HelpPage;

import java.net.URL;
import java.util.Locale;

/**
 * Stand-in for the help plug-in's page tree that a plug-in generates at run time instead of shipping
 * it as files. Registered for {@link VirtualHelpPage}.
 */
public abstract class VirtualHelpPage implements HelpPage, NamedExtension {

    /**
     * @param url a page path below the help
     * @param locale the locale
     * @return the key of the page at the path, null if not from this tree
     */
    public abstract String getPageKeyForUrl( String url, Locale locale );

    /**
     * @param key a page key
     * @param locale the locale
     * @return true if the page belongs to this tree
     */
    public abstract boolean isKeyFromPage( String key, Locale locale );

    /**
     * @param name a file path below the help
     * @return the content of the file, null if not from this tree
     */
    public abstract URL getResourceForName( String name );

    /**
     * @param pageKey a page key
     * @param locale the locale
     * @return the page of the key
     */
    public abstract VirtualHelpPage getSpecificHelpPage( String pageKey, Locale locale );

    /**
     * @return true if the root page is listed among the roots of the help
     */
    public boolean addRootPageToRoots() {
        return false;
    }

    /**
     * @return true if the tree is listed in the table of contents
     */
    public boolean showInToc() {
        return true;
    }
}
