/*
 * Registers GreetingEndpoint with the web API when the plugin manager collects extensions. The
 * annotation declares the id and the dependency on "webapi.core", and init does nothing.
 */
package com.inet.plugin.webapi.caller;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;

/** A caller's plug-in that registers its annotated endpoint with the web API. */
@PluginInfo( id = "greetings", dependencies = "webapi.core" )
public class GreetingServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        spm.register( ApiEndpointRegistration.class, new ApiEndpointRegistration( GreetingEndpoint.class ) );
    }

    @Override
    public void init( ServerPluginManager spm ) {
    }
}
