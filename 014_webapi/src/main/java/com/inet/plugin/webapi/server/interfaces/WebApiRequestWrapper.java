/*
 * Wraps a servlet request so that the preview-mode parameter is read once into a boolean and
 * hidden from every parameter lookup. All three overridden getters read the one filtered copy
 * built in the constructor, so they agree with each other.
 */
package com.inet.plugin.webapi.server.interfaces;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * {@link HttpServletRequestWrapper} that removes the "webAPIPreviewModeEnabled"
 * parameter and set a flag for the preview mode of an action.
 */
public class WebApiRequestWrapper extends HttpServletRequestWrapper {

    private boolean previewModeEnabled;

    private Map<String, String[]> parameters;

    public WebApiRequestWrapper( HttpServletRequest request )
    {
        super( request );
        previewModeEnabled = false;
        Map<String, String[]> parameterMap = new HashMap<>(request.getParameterMap());
        // Presence alone enables preview mode; any value, even an empty one, counts.
        previewModeEnabled = parameterMap.get( "webAPIPreviewModeEnabled" ) != null;
        parameterMap.remove( "webAPIPreviewModeEnabled" );
        // Callers get a read-only view and cannot re-add the removed key.
        parameters = Collections.unmodifiableMap(parameterMap);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return parameters;
    }

    @Override
    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        if (values == null)
            return null;
        // With repeated parameters such as a=1&a=2, only "1" is returned.
        return values[0];
    }

    /**
     * @return true the preview mode is enabled
     */
    public boolean isPreviewModeEnabled() {
        return previewModeEnabled;
    }
}
