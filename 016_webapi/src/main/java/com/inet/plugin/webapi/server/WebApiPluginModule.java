package com.inet.plugin.webapi.server;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.remote.gui.AngularModule;
import com.inet.remote.gui.ModuleManager;

import java.net.URL;

/**
 * Add the webapi plugin to the list of angular modules. This will cause the framework to make a view for the plugin.
 */
public class WebApiPluginModule extends AngularModule {

    /**
     * Set on the first getPath call and reused afterwards. A later change to the core servlet's
     * path spec is not picked up.
     */
    private String pathSpec;

    /**
     * Will be the displayed name for the module.
     *
     * @return the label.
     */
    @Override
    public String getName() {
        return WebAPICoreServerPlugin.STRUCTURE.getMsg("plugin.id");
    }

    /**
     * Will be added to the url the servlet starts with. This should name the path for entering the service.
     *
     * @return the string represent the module path.
     */
    @Override
    public String getPath() {
        if (pathSpec == null) {
            pathSpec = WebApiServlet2.getInstance().getPathSpec();
        }
        return pathSpec;
    }

    /**
     * The description of the module.
     *
     * @return the desciption.
     */
    @Override
    public String getDescription() {
        return WebAPICoreServerPlugin.MSG.getMsg("plugin.description");
    }

    /**
     * The icon path points to a png image resource.
     *
     * @return the image path.
     */
    @Override
    public String getIconUrl() {
        // A size of 64 falls into the up-to-70 range, so this resolves web_api_70.png. getFile
        // returns the path part of that URL.
        return getBigIconUrl(64).getFile();
    }

    /**
     * Gets the icon for a big button.
     *
     * @param size the size of the button.
     * @return the url to the big icon (e.g 64x64 pixels).
     */
    @Override
    public URL getBigIconUrl(int size) {
        // This picks the smallest image at least as large as the requested size. For example, 100
        // gives the 128 image, anything above 256 gives 512, and zero or negative sizes give 48.
        if (size <= 48) {
            return getClass().getResource("/com/inet/plugin/webapi/client/web_api_48.png");
        } else if (size <= 70) {
            return getClass().getResource("/com/inet/plugin/webapi/client/web_api_70.png");
        } else if (size <= 96) {
            return getClass().getResource("/com/inet/plugin/webapi/client/web_api_96.png");
        } else if (size <= 128) {
            return getClass().getResource("/com/inet/plugin/webapi/client/web_api_128.png");
        } else if (size <= 256) {
            return getClass().getResource("/com/inet/plugin/webapi/client/web_api_256.png");
        } else {
            return getClass().getResource("/com/inet/plugin/webapi/client/web_api_512.png");
        }
    }

    @Override
    public boolean isInternal() {
        // Any one condition makes the module internal: the user lacks the WebAPI permission, the
        // API is disabled, or the public API is not visible.
        return !SystemPermissionChecker.checkAccess(WebAPICoreServerPlugin.PERMISSION_WEBAPI)
                || !WebApiServlet.apiEnabledSetting.get() || !WebApiServlet.publicApiEnabledSetting.get();
    }

    @Override
    public boolean blockableByVeto() {
        // Vetoes are handled in WebApiServlet.service, which forwards UI requests to the veto
        // page.
        return false;
    }

    @Override
    public Object getContent(ModuleManager manager) {
        return null;
    }

    /**
     * Return the color used by this button.
     *
     * @return the hex color of this button.
     */
    @Override
    public String getColor() {
        return "#bd34eb";
    }

    /**
     * Return the permission a user needs to be able to see and use this module.
     *
     * @return the permission to control the access.
     */
    @Override
    public Permission getRequiredPermission() {
        // No permission is required here. Visibility depends on isInternal instead.
        return null;
    }

    @Override
    public boolean canRunAsRootApp() {
        return false;
    }
}
