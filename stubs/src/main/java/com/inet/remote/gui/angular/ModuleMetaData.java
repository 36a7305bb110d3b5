package com.inet.remote.gui.angular;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's description of an Angular page: its path, template and scripts.
 */
public class ModuleMetaData {

    private final String path;

    private final URL template;

    private String name;

    private boolean pwaEnabled;

    private final List<String> jsPaths = new ArrayList<>();

    /**
     * @param path the path of the page
     * @param template the HTML template, may be null
     */
    public ModuleMetaData( String path, URL template ) {
        this.path = path;
        this.template = template;
    }

    /**
     * @param name the page title
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @param enabled whether the page can be installed as a web app
     */
    public void setPWAEnabled( boolean enabled ) {
        this.pwaEnabled = enabled;
    }

    /**
     * @param jsPath a script the page loads
     */
    public void addJsPath( String jsPath ) {
        jsPaths.add( jsPath );
    }

    String getPath() {
        return path;
    }

    URL getTemplate() {
        return template;
    }

    String getName() {
        return name;
    }

    List<String> getJsPaths() {
        return jsPaths;
    }

    boolean isPWAEnabled() {
        return pwaEnabled;
    }
}
