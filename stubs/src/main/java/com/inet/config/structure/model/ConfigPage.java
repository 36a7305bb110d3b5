package com.inet.config.structure.model;

import java.net.URL;
import java.util.Set;

import com.inet.config.structure.ConfigStructure;

/** Stand-in for the host server (not part of the plug-ins): a page of the configuration, registered as extension. */
public interface ConfigPage {

    String getPageKey();

    /** @return the key of the page this one is below, null for a top-level page */
    String getParentKey();

    Integer getOptionalPriority();

    String getShortDisplayName();

    String getFullDisplayName();

    String getDescription();

    URL getIconURL();

    default boolean displaysHeader() {
        return true;
    }

    boolean isAccessAllowed();

    /** @return the URL of the page's own template, null for a page that shows configuration groups */
    default String getRelativeTemplateUrl() {
        return null;
    }

    /** @return the configuration groups the page shows */
    default Set<String> getIncludedConfigGroups( ConfigStructure structure ) {
        return Set.of();
    }

    String getHelpKey();
}
