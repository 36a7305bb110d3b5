package com.inet.help.api;

import com.inet.plugin.help.HelpPage;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jsoup.nodes.Document;

/**
 * Stand-in for the help plug-in's hook that changes the content of a help page before it is shown.
 */
public interface HelpPageContentProcessor {

    /** The registered processors */
    List<HelpPageContentProcessor> PROCESSORS = new CopyOnWriteArrayList<>();

    /**
     * @param processor a processor for all help pages
     */
    static void register( HelpPageContentProcessor processor ) {
        PROCESSORS.add( processor );
    }

    /**
     * Changes the page in place.
     * @param helpKey the key of the page
     * @param helpPage the page
     * @param toc the table of contents
     * @param locale the locale
     */
    void process( String helpKey, Document helpPage, List<HelpPage> toc, Locale locale );
}
