package com.inet.plugin.webapi.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Data transfer object containing the sidenavigation of webapiexension as tree with its entrys children
 *
 */

@JsonData
public class WebAPISidenavigatonTree {

    /**
     * Empty when the caller lacks the WebAPI permission.
     */
    private List<WebAPISidenavigationTreeEntry> list;

    /**
     * Create a {@link WebAPISidenavigatonTree} with the given list
     *
     * @param targetList the list to represent
     *
     */
    public WebAPISidenavigatonTree(List<WebAPISidenavigationTreeEntry> targetList) {
        // The list passed in is stored as is; it is not copied.
        this.list = targetList;
    }

    /**
     * Get the List of {@link WebAPISidenavigationTreeEntry} for the {@link WebAPISidenavigatonTree}
     * @return list List of {@link WebAPISidenavigationTreeEntry}
     */
    public List<WebAPISidenavigationTreeEntry> getList() {
        return list;
    }
}
