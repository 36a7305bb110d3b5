package com.inet.plugin.webapi;

import com.inet.plugin.Executable;
import com.inet.plugin.webapi.server.WebApiServlet;
import com.inet.plugin.webapi.server.handler.HelpPageHandler;

/**
 * Adds the help page service method to the web API servlet. Created only when the help plugin is
 * loaded.
 */
class ServletHelpRegistration extends Executable
{
    private final WebApiServlet servlet;

    /**
     * @param registration the registration of the remote GUI parts
     * @param servlet the servlet that gets the service method
     */
    ServletHelpRegistration( RemoteGuiRegistration registration, WebApiServlet servlet )
    {
        this.servlet = servlet;
    }

    @Override
    public void execute()
    {
        servlet.addServiceMethod( new HelpPageHandler() );
    }
}
