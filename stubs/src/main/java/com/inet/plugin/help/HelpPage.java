package com.inet.plugin.help;

import java.util.List;

/** Stand-in for the host server (not part of the plug-ins): a page of the help with its child pages. */
public interface HelpPage {

    String getKey();

    String getTitle();

    /** @return the path of the page below the help, may be null */
    String getUrl();

    <T extends HelpPage> List<T> getChildPages();
}
