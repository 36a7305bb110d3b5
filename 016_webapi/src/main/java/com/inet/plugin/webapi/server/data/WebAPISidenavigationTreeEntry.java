package com.inet.plugin.webapi.server.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the side navigation of the web API help with its child entries
 */
@JsonData
public class WebAPISidenavigationTreeEntry {

    private String key;

    private String url;

    private String title;

    private List<WebAPISidenavigationTreeEntry> childPages = new ArrayList<>();

    /**
     * Create an entry
     *
     * @param key the key of the entry
     * @param url the path of the entry below the web API servlet
     * @param title the displayed title
     */
    public WebAPISidenavigationTreeEntry( String key, String url, String title ) {
        this.key = key;
        this.url = url;
        this.title = title;
    }

    /**
     * @return the key of the entry
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the path of the entry below the web API servlet
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the displayed title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the mutable list of child entries
     */
    public List<WebAPISidenavigationTreeEntry> getChildPages() {
        return childPages;
    }
}
