/*
 * Hands the help plugin's admin singleton to the Web API servlet. execute looks up
 * HelpAdminBackdoor from the plugin manager, wraps it in an APIHelpPageContentPatcher and sets
 * that patcher on the WebApiServlet2 singleton.
 */
package com.inet.plugin.webapi;

import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.webapi.api.APIHelpPageContentPatcher;
import com.inet.plugin.webapi.server.WebApiServlet2;

/**
 * Class to isolate online help methods 
 * 
 */
class HelpPageContentRegistration extends Executable
{

    /**
     * Kept from construction so that execute can look up the help admin later.
     */
    final ServerPluginManager manager;
    
    /**
     * @param webApiServletPlugin the owning {@link WebAPICoreServerPlugin}
     * @param manager the ServerPluginManager to register extensions.
     */
    HelpPageContentRegistration( WebAPICoreServerPlugin webApiServletPlugin, ServerPluginManager manager )
    {
        this.manager = manager;
    }

    @Override
    public void execute()
    {
        // WebAPICoreServerPlugin.init creates this object only through runIfPluginLoaded for
        // "help", so this lookup only happens on that path.
        HelpAdminBackdoor helpAdmin = (HelpAdminBackdoor) manager.getSingleInstance(HelpAdminBackdoor.class);
		APIHelpPageContentPatcher helpPageContentPatcher = new APIHelpPageContentPatcher(helpAdmin);
        WebApiServlet2.getInstance().setHelpPageContentPatcher(helpPageContentPatcher);
    }
}
