package com.inet.plugin.webapi;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.plugin.Executable;
import com.inet.plugin.webapi.server.data.HelpPageExtensionsProcessor;

/**
 * Registers the help page processor that lists the web API extensions. Created only when the help
 * plugin is loaded, so the help API is not touched without it.
 */
class HelpIntegration extends Executable
{
    /**
     * @param plugin the owning {@link WebAPICoreServerPlugin}
     */
    HelpIntegration( WebAPICoreServerPlugin plugin )
    {
    }

    @Override
    public void execute()
    {
        HelpPageContentProcessor.register( new HelpPageExtensionsProcessor() );
    }
}
