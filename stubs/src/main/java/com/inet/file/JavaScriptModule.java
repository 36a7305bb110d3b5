package com.inet.file;

import java.net.URL;

import com.inet.plugin.ServerPluginManager;

/** Stand-in for the host server (not part of the plug-ins): a JavaScript module of a plug-in that the configuration application loads. */
public record JavaScriptModule( URL resource ) {

    /** Registers the module at the path, relative to the class, as extension. */
    public static void registerJavaScriptModule( ServerPluginManager spm, Class<?> owner, String path ) {
        spm.register( JavaScriptModule.class, new JavaScriptModule( owner.getResource( path ) ) );
    }
}
