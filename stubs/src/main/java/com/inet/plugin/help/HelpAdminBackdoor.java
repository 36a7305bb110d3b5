package com.inet.plugin.help;

import java.util.Locale;

import com.inet.help.api.model.VirtualHelpPage;
import com.inet.plugin.ServerPluginManager;

/** Stand-in for the host server (not part of the plug-ins): the help plug-in's lookup of help pages, here over the registered virtual help pages. */
public class HelpAdminBackdoor {

    /** @return the page with the key, or null if no registered help page tree holds it */
    public HelpPage getHelpPageForKey( Locale locale, String key ) {
        for( VirtualHelpPage root : ServerPluginManager.getInstance().get( VirtualHelpPage.class ) ) {
            if( root.isKeyFromPage( key, locale ) ) {
                HelpPage page = find( root.getSpecificHelpPage( key, locale ), key );
                if( page != null ) {
                    return page;
                }
            }
        }
        return null;
    }

    private static HelpPage find( HelpPage page, String key ) {
        if( page == null || key.equals( page.getKey() ) ) {
            return page;
        }
        for( HelpPage child : page.<HelpPage>getChildPages() ) {
            HelpPage found = find( child, key );
            if( found != null ) {
                return found;
            }
        }
        return null;
    }
}
