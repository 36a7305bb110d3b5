package com.inet.plugin.help;

import com.inet.permissions.Permission;

/** Stand-in for the host server (not part of the plug-ins): the help section of the configuration. */
public class ConfigHelpProvider extends HelpProviderImpl {

    public ConfigHelpProvider( String helpKey, int helpId, Permission... permissions ) {
        super( helpKey, helpId, permissions );
    }
}
